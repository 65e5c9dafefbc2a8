/*
 * Runs as a foreground service that drains a persistent upload queue on an IO coroutine and sends
 * each item to a room endpoint on the server. onStartCommand posts the foreground notification and
 * launches runQueue once. runQueue takes the queue head and calls uploadItem; on success it
 * removes the item and its local file. Text is sent as one POST, files up to 8 MiB as one streamed
 * POST, and larger files through a chunked session whose id is stored on the item. Failures are
 * sorted by ApiException status into stopping, dropping the item, or retrying with backoff, and
 * errors appear in a separate notification.
 */
package com.beltero.app

import app.beltero.AppPrefs
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationCompat
import api.ApiException
import clip.UploadItem
import upload.UploadQueue
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.min
import org.json.JSONObject

class UploadService : Service() {
    private lateinit var prefs: AppPrefs
    private lateinit var queue: UploadQueue
    private lateinit var api: AppPrefs
    /**
     * SupervisorJob keeps a failed child from cancelling the scope. Dispatchers.IO is used because
     * the blocking network and file I/O in uploadItem runs inside this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Stops a second runQueue from starting while one is running. It is set in onStartCommand and
     * cleared at the end of runQueue.
     */
    private var running = false
    /**
     * Volatile because onStartCommand writes it on the main thread and runQueue reads it on an IO
     * thread.
     */
    @Volatile private var lastStartId = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // prefs must be assigned first, because api is built from it.
        prefs = AppPrefs(this); queue = UploadQueue(this); api = AppPrefs(prefs)
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only when it is missing, so later onCreate calls reuse it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(
                CHANNEL,
                getString(R.string.notif_channel),
                NotificationManager.IMPORTANCE_LOW
            )
            nm.createNotificationChannel(ch)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command, so the service is in the foreground before any upload work
        // begins.
        startForeground(NOTIF_ID, buildNotification(getString(R.string.notif_uploading), null))
        lastStartId = startId
        if (!running) {
            running = true
            scope.launch { runQueue() }
        }
        // The system does not recreate the service after it is killed. Items stay in the queue
        // until an explicit start picks them up again.
        return START_NOT_STICKY
    }

    private suspend fun runQueue() {
        var attempt = 0
        while (scope.isActive) {
            // The head is read under the queue lock. When the queue is empty the loop ends and the
            // service stops itself, unless a start came after this read; then the loop reads again.
            val startId = lastStartId
            val item = synchronized(queue.lock) { queue.pending().firstOrNull() }
                ?: if (stopSelfResult(startId)) break else continue
            // Pairing is checked before each item. If pairing is lost partway through, the loop
            // stops and the remaining items stay queued.
            if (!prefs.isPaired) {
                showErrorNotification("아직 PC와 연결되지 않았습니다. 앱에서 코드를 입력하세요")
                break
            }
            try {
                uploadItem(item)
                // After a success, attempt is reset so the next item's backoff starts again at one
                // second.
                queue.remove(item.id)
                item.path?.let { File(it).delete() }
                prefs.addRecentLabel(item.label)
                attempt = 0
            } catch (e: CancellationException) {
                // Destroyed mid-upload: the item stays queued with its uploadId, so the next start
                // resumes it.
                break
            } catch (e: ApiException) {
                // A 401 stops the whole loop without removing the item, so it is retried after
                // pairing again.
                if (e.status == 401) {
                    showErrorNotification("연결이 끊겼습니다. 앱에서 다시 페어링하세요")
                    break
                }
                // 영구 오류: 재시도하지 않고 큐에서 빼고 건너뜀
                if (e.status == 400 || e.status == 404 || e.status == 409 || e.status == 413) {
                    queue.remove(item.id)
                    item.path?.let { File(it).delete() }
                    showErrorNotification("${item.label}: ${e.message}")
                    // Skips the backoff and leaves attempt unchanged.
                    continue
                }
                // attempt++ passes the current count and then increments it.
                handleTransientFailure(item, attempt++) ?: break
            } catch (e: Throwable) {
                // 그 밖의 실패 -> 재시도
                handleTransientFailure(item, attempt++) ?: break
            }
        }
        running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** 재시도 백오프. 시도 초과 시 Unit 이 아닌 null 반환해 큐 처리 중단. */
    private suspend fun handleTransientFailure(item: UploadItem, attempt: Int): Unit? {
        // item.attempts is saved on the item itself. The attempt argument counts consecutive
        // failures inside runQueue.
        item.attempts++
        queue.save(item)
        // With MAX_ATTEMPTS 5, attempts 0 to 3 wait and retry, and the fifth consecutive failure
        // (attempt 4) returns null.
        if (attempt >= MAX_ATTEMPTS - 1) {
            showErrorNotification("네트워크 문제로 멈췄습니다. 앱을 열면 이어서 보냅니다")
            return null
        }
        // The waits are 1, 2, 4 and 8 seconds for attempts 0 to 3.
        delay(min(60_000L, 1_000L shl attempt))
        return Unit
    }

    private fun uploadItem(item: UploadItem) {
        if (item.kind == "text") {
            // A null text is sent as an empty body.
            val body = (item.text ?: "").toByteArray(Charsets.UTF_8)
            val c = api.openRoomRequest("/items", "POST").apply {
                doOutput = true
                setRequestProperty("X-Clip-Mime", "text/plain")
                // Uri.encode percent-encodes the label so that non-ASCII names fit in a header
                // value.
                setRequestProperty("X-Clip-Name", Uri.encode(item.label))
                setFixedLengthStreamingMode(body.size)
            }
            c.outputStream.use { it.write(body) }
            AppPrefs.readJsonResponse(c)
            return
        }
        val file = item.path?.let { File(it) }
        // A missing file is reported as 404, so runQueue drops the item as a permanent error.
        if (file == null || !file.exists()) throw ApiException("보낼 파일을 찾지 못했습니다", 404)

        // Files of up to 8,388,608 bytes, inclusive, go in a single request.
        if (file.length() <= 8L * 1024 * 1024) {
            val nm = getSystemService(NotificationManager::class.java)
            nm.notify(NOTIF_ID, buildNotification(item.label, null))
            val c = api.openRoomRequest("/items", "POST").apply {
                doOutput = true
                setRequestProperty("X-Clip-Mime", item.mime)
                setRequestProperty("X-Clip-Name", Uri.encode(item.label))
                setFixedLengthStreamingMode(file.length())
            }
            c.outputStream.use { out -> file.inputStream().use { it.copyTo(out, 65536) } }
            AppPrefs.readJsonResponse(c)
            return
        }

        // 청킹 업로드
        val startBody = JSONObject()
            .put("name", item.label).put("mime", item.mime).put("size", file.length())
        // The server's reply sets uploadId, chunkSize and chunkCount, and may list chunk indexes
        // it already holds.
        val init = AppPrefs.readJsonResponse(
            api.openRoomRequest("/uploads", "POST").apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setFixedLengthStreamingMode(startBody.toString().toByteArray(Charsets.UTF_8).size)
            }.also { it.outputStream.use { o -> o.write(startBody.toString().toByteArray(Charsets.UTF_8)) } }
        )
        val received = mutableSetOf<Int>()
        val recArr = init.optJSONArray("received")
        if (recArr != null) for (i in 0 until recArr.length()) received.add(recArr.getInt(i))
        val uploadId = init.getString("uploadId")
        val chunkSize = init.getInt("chunkSize")
        val chunkCount = init.getInt("chunkCount")
        // The id is saved before any chunk is sent, so a run that is cancelled mid-transfer leaves
        // it on the queued item.
        item.uploadId = uploadId
        queue.save(item)

        for (i in 0 until chunkCount) {
            // Scope cancellation becomes a CancellationException, which runQueue treats as a stop
            // that leaves the item queued.
            if (!scope.isActive) throw CancellationException()
            if (i in received) continue
            val offset = i.toLong() * chunkSize
            // For example, a 20 MiB file with an 8 MiB chunkSize gives chunkCount 3. Chunk 2
            // starts at 16 MiB and is min(8, 4) = 4 MiB long.
            val len = min(chunkSize.toLong(), file.length() - offset).toInt()
            // With 3 chunks the progress reads 0, 33 and 66 percent.
            val pct = i * 100 / chunkCount
            getSystemService(NotificationManager::class.java)
                .notify(NOTIF_ID, buildNotification(item.label, pct))
            val c = api.openRoomRequest("/uploads/$uploadId/$i", "PUT").apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/octet-stream")
                setFixedLengthStreamingMode(len)
            }
            // Each chunk opens its own read handle and seeks to its offset, so chunks can be sent
            // independently of one another.
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(offset)
                c.outputStream.use { out ->
                    val buf = ByteArray(65536)
                    var remaining = len
                    while (remaining > 0) {
                        val n = raf.read(buf, 0, min(buf.size, remaining))
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        remaining -= n
                    }
                }
            }
            AppPrefs.consumeResponse(c)
        }

        // Shows 99 during the complete call, because the chunk loop never reaches 100.
        getSystemService(NotificationManager::class.java)
            .notify(NOTIF_ID, buildNotification(item.label, 99))
        val done = api.openRoomRequest("/uploads/$uploadId/complete", "POST").apply {
            doOutput = true
            setFixedLengthStreamingMode(0)
        }
        // Closing the stream sends the zero-length body declared above.
        done.outputStream.close()
        AppPrefs.readJsonResponse(done)
    }

    private fun buildNotification(text: String, progress: Int?): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(text)
            .setSilent(true)
            .setOngoing(true)
        // A null progress shows an indeterminate bar.
        if (progress != null) builder.setProgress(100, progress, false)
        else builder.setProgress(0, 0, true)
        return builder.build()
    }

    private fun showErrorNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        // Uses id 1002 so that progress updates on NOTIF_ID do not replace the error, and it stays
        // visible after stopForeground removes the upload notification.
        nm.notify(
            1002,
            NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("BelteRo")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .build()
        )
    }

    override fun onDestroy() {
        // Cancelling makes runQueue leave its isActive loop or its delay, and makes the chunk loop
        // throw.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val NOTIF_ID = 1001
        private const val CHANNEL = "beltero-upload"
        private const val MAX_ATTEMPTS = 5
    }
}
