package app.beltero

// AppPrefs가 앱 쪽에 건네질 때 쓰는 표식 인터페이스.
interface HostCallback
