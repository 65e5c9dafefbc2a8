package api

import java.io.IOException

// 서버가 2xx가 아닌 코드로 답했을 때. status는 HTTP 상태 코드.
class ApiException(message: String, @JvmField val status: Int) : IOException(message)
