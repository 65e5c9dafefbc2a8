/*
 * Drives MainActivity through the screen helpers against a live RoomServer. One test pairs by
 * typing a code and then reuses it; the other shares text and a file, lets UploadService send
 * them, and checks the server's files and log, the emptied filesDir and the recent list.
 */
package com.beltero.app

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import app.beltero.AppPrefs
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs = AppPrefs(app)

    @Test
    fun pairsByCodeAndShowsUsedCode() {
        val room = Room()
        val screen = openScreen()
        val code = room.server.code
        // Pairing waits on a worker thread; pairOnScreen idles the main looper until the status is
        // filled in.
        val shown = pairOnScreen(screen, room.url, code)
        assertTrue(prefs.isPaired)
        assertEquals(prefs.roomUrl, shown)
        assertTrue(shown.startsWith(room.url + "/"))
        // Reusing the same code shows the server's refusal text instead of a URL.
        assertEquals("코드가 만료됐거나 이미 사용됐습니다", pairOnScreen(screen, room.url, code))
    }

    @Test
    fun sharedTextAndFileReachTheServer() {
        val room = Room()
        room.pair(prefs)
        // The bytes run 0..127, −128..−1 and repeat, 3000 in all.
        val bytes = ByteArray(3000) { it.toByte() }
        val photo = File(app.cacheDir, "photo.png").apply { writeBytes(bytes) }
        // Each openScreen runs onCreate, which queues the share, and onResume, which asks for the
        // service to start.
        openScreen(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello\nworld"))
        openScreen(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)))
        // Robolectric only records the start request; runService below actually runs the service.
        assertEquals(UploadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        runService()
        assertEquals("hello\nworld", File(room.dir, "hello").readText())
        assertArrayEquals(bytes, File(room.dir, "photo.png").readBytes())
        assertTrue(room.log.toString().contains("received hello (text/plain, 11 bytes)"))
        assertTrue(room.log.toString().contains("received photo.png (image/png, 3000 bytes)"))
        // The app's copy of the file is gone; the queue file alone stays.
        assertEquals(listOf("queue.json"), app.filesDir.list()!!.toList())
        // Recent items are listed newest first: hello was sent first and photo.png second.
        assertEquals("photo.png\nhello", openScreen().findViewById<TextView>(R.id.recent).text.toString())
    }
}
