/*
 * Checks pairing and room requests against a live RoomServer serving a temp directory. prefs
 * claims codes and holds the stored room, while api is a second AppPrefs built around prefs that
 * opens requests for that room.
 */
package com.beltero.app

import api.ApiException
import app.beltero.AppPrefs
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPrefsRoomTest {
    private val prefs = AppPrefs(app)
    private val api = AppPrefs(prefs)

    @Test
    fun claimsWithPrintedCodeOnce() {
        val room = Room()
        val code = room.server.code
        val credentials = prefs.claimPairing(room.url, code, "폰")
        assertTrue(room.log.toString().contains("paired 폰 as room ${credentials.roomId}"))
        // Claiming the same code a second time is refused with 410, and the server's text becomes
        // the exception message.
        val used = assertThrows(ApiException::class.java) { prefs.claimPairing(room.url, code, "폰") }
        assertEquals(410, used.status)
        assertEquals("코드가 만료됐거나 이미 사용됐습니다", used.message)
    }

    @Test
    fun roomRequestCarriesStoredRoomAndToken() {
        val room = Room()
        // Nothing is stored yet, so the server answers the unauthenticated request with 401.
        assertEquals(401, assertThrows(ApiException::class.java) { api.openRoomRequest("/items", "POST") }.status)
        val credentials = prefs.claimPairing(room.url, room.server.code, "폰")
        // The stored base URL ends in a slash, and the request is still expected to reach the
        // room.
        store(prefs, room.url + "/", credentials.roomId, credentials.token)
        val conn = api.openRoomRequest("/items", "POST")
        conn.doOutput = true
        // The server names the stored file after X-Clip-Name, so the upload lands in
        // room.dir/note.
        conn.setRequestProperty("X-Clip-Name", "note")
        conn.outputStream.use { it.write("hi".toByteArray()) }
        // HttpURLConnection only completes the exchange when the response is read, so the file
        // exists only after this.
        AppPrefs.consumeResponse(conn)
        assertEquals("hi", File(room.dir, "note").readText())
    }
}
