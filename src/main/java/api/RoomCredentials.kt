package api

// 페어링으로 받은 방 id와 토큰.
data class RoomCredentials(val roomId: String, val token: String)
