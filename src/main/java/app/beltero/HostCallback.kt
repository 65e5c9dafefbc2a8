package app.beltero

// AppPrefs가 구현하는 호스트 콜백 표식. 멤버는 없다.
interface HostCallback
