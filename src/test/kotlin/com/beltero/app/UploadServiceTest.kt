/*
 * Checks how UploadService treats the queue. The tests cover no pairing, a chunked upload cut off
 * and resumed, a refused item, a wrong token and a server that cannot be reached. Each test fills
 * UploadQueue directly, runs the service until it stops itself, and checks the notification text,
 * what the server stored and what stays queued. The server's lock lets one test hold requests at
 * the server while the service is destroyed.
 */
package com.beltero.app

import android.app.Notification
import android.app.NotificationManager
import app.beltero.AppPrefs
import clip.UploadItem
import java.io.File
import java.io.RandomAccessFile
import java.net.ServerSocket
import kotlin.random.Random
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import upload.UploadQueue

@RunWith(RobolectricTestRunner::class)
class UploadServiceTest {
    private val prefs = AppPrefs(app)
    private val queue = UploadQueue(app)

    /**
     * The id, the text and the label are all the same, so the server stores "ok" in a file named
     * ok.
     */
    private fun text(label: String) = UploadItem(label, "text", label, null, label, "text/plain")

    @Test
    fun unpairedStopsWithNoticeAndKeepsItem() {
        queue.save(text("memo"))
        runService()
        // With no stored room the service stops, posts a notice and leaves the item queued.
        assertEquals("아직 PC와 연결되지 않았습니다. 앱에서 코드를 입력하세요", notice()!!.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("memo"), queue.pending().map { it.id })
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("beltero-upload")
        assertEquals(app.getString(R.string.notif_channel), channel.name)
    }

    @Test
    fun chunkedUploadCutOffByDestroyResumesWithMissingChunks() {
        val room = Room()
        room.pair(prefs)
        // Seed 1 gives the same bytes on every run; the size, 8 MiB plus one byte, is the 8388609
        // bytes the server log reports.
        val bytes = Random(1).nextBytes(8 * 1024 * 1024 + 1)
        val file = File(app.filesDir, "big").apply { writeBytes(bytes) }
        queue.save(UploadItem("big", "file", null, file.path, "big.bin", "application/zip"))
        val lock = room.server.lock
        // While the test holds the server's lock, the service's request waits on it;
        // hasQueuedThreads shows that a request has arrived.
        lock.lock()
        val first = Robolectric.buildService(UploadService::class.java).create().startCommand(0, 1)
        waitFor { lock.hasQueuedThreads() }
        // The start is answered; chunk 0 then waits at the server.
        lock.unlock()
        lock.lock()
        waitFor { lock.hasQueuedThreads() }
        assertEquals("big.bin", notice(UploadService.NOTIF_ID)!!.getString(Notification.EXTRA_TITLE))
        // The notification names the item's label and shows 0% while chunk 0 is held.
        assertEquals(0, notice(UploadService.NOTIF_ID)!!.getInt(Notification.EXTRA_PROGRESS))
        // Destroying the service while chunk 0 is still held at the server cuts the upload off.
        first.destroy()
        lock.unlock()
        waitFor { shadowOf(first.get()).isStoppedBySelf }
        // The item keeps its uploadId and its file, so a later run can resume.
        assertNotNull(queue.pending().single().uploadId)
        assertTrue(file.exists())

        // The server holds chunk 0, so a change to it here must not reach the server.
        RandomAccessFile(file, "rw").use { it.write(bytes[0] + 1) }
        runService()
        assertArrayEquals(bytes, File(room.dir, "big.bin").readBytes())
        assertTrue(queue.pending().isEmpty())
        assertTrue(room.log.toString().contains("received big.bin (application/zip, 8388609 bytes)"))
    }

    @Test
    fun refusedItemIsDroppedAndUnauthorizedStops() {
        // The server takes at most 4 bytes: "too long" is 8 bytes and gets refused, while "ok" is
        // 2 bytes and fits.
        val room = Room(max = 4)
        room.pair(prefs)
        queue.save(text("too long"))
        queue.save(text("ok"))
        runService()
        // The refused item is dropped with a notice that names its label, and the next item is
        // still sent.
        assertEquals("too long: 파일이 너무 큽니다", notice()!!.getString(Notification.EXTRA_TEXT))
        assertEquals("ok", File(room.dir, "ok").readText())
        assertTrue(queue.pending().isEmpty())

        // The last path segment of roomUrl is the room id; keeping it with a wrong token makes the
        // server answer unauthorized.
        store(prefs, room.url, prefs.roomUrl!!.substringAfterLast('/'), "wrong")
        queue.save(text("memo"))
        runService()
        assertEquals("연결이 끊겼습니다. 앱에서 다시 페어링하세요", notice()!!.getString(Notification.EXTRA_TEXT))
        // On unauthorized the service stops and keeps the item.
        assertEquals(1, queue.pending().size)
    }

    @Test
    fun networkFailureRetriesFiveTimesWithDoublingWait() {
        // The port is bound and released at once, so connections to it are refused.
        val port = ServerSocket(0).use { it.localPort }
        store(prefs, "http://127.0.0.1:$port", "room", "token")
        queue.save(text("memo"))
        val start = System.currentTimeMillis()
        runService()
        // Waits of 1, 2, 4 and 8 seconds between the five tries.
        assertTrue(System.currentTimeMillis() - start >= 15_000)
        assertEquals("네트워크 문제로 멈췄습니다. 앱을 열면 이어서 보냅니다", notice()!!.getString(Notification.EXTRA_TEXT))
        // Each try is counted on the item, so five tries leave attempts at 5.
        assertEquals(5, queue.pending().single().attempts)
    }
}
