/*
 * Pairs the phone with a room using an address and a code, and turns an incoming ACTION_SEND share
 * into a queued upload item. onCreate wires the views, asks for the notification permission on API
 * 33 and up, and queues any shared content. onResume shows the recent items and starts
 * UploadService whenever the queue file holds pending items, so a share is only sent because
 * onResume follows onCreate. Pairing runs on a worker thread, writes the base URL, room id and
 * token into the SharedPreferences behind AppPrefs, and posts the room URL or the error text back
 * to the status view.
 */
package com.beltero.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.EditText
import android.widget.TextView
import app.beltero.AppPrefs
import clip.UploadItem
import java.io.File
import java.util.UUID
import upload.UploadQueue

// 코드로 PC 방과 페어링하고, 공유받은 텍스트와 파일을 큐에 넣어 UploadService로 보낸다.
class MainActivity : Activity() {
    private lateinit var prefs: AppPrefs
    private lateinit var queue: UploadQueue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        // The lateinit fields get their values here, so touching them earlier throws
        // UninitializedPropertyAccessException.
        prefs = AppPrefs(this); queue = UploadQueue(this)
        val address = findViewById<EditText>(R.id.address)
        val code = findViewById<EditText>(R.id.code)
        address.setText(prefs.baseUrl)
        // When there is no stored room, the status keeps whatever the layout gave it.
        if (prefs.isPaired) findViewById<TextView>(R.id.status).text = prefs.roomUrl
        findViewById<TextView>(R.id.pair).setOnClickListener {
            pair(address.text.toString(), code.text.toString())
        }
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // Queuing here does not start the upload; onResume runs next, sees the new pending item
        // and starts the service.
        if (intent.action == Intent.ACTION_SEND) share(intent)
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.recent).text = prefs.getRecentItems().joinToString("\n")
        // 공유받은 항목이나 남은 항목이 있으면 보낸다.
        if (queue.pending().isNotEmpty()) startService(Intent(this, UploadService::class.java))
    }

    // 네트워크는 메인 스레드 밖에서. 결과나 오류 문구를 상태 칸에 보인다.
    private fun pair(address: String, code: String) {
        val status = findViewById<TextView>(R.id.status)
        Thread {
            val text = try {
                // claimPairing blocks this worker thread on the network, and Build.MODEL goes
                // along as the device name.
                val room = prefs.claimPairing(address, code, Build.MODEL)
                (prefs.target as SharedPreferences).edit()
                    .putString(AppPrefs.KEY_BASE_URL, address)
                    .putString(AppPrefs.KEY_ROOM_ID, room.roomId)
                    .putString(AppPrefs.KEY_TOKEN, room.token)
                    .apply()
                // apply() updates the in-memory preferences at once, even though the disk write
                // happens later, so roomUrl already reflects the new room.
                prefs.roomUrl
            } catch (e: Exception) {
                // An ApiException carries the server's text as its message, so a refused code
                // shows that text; a null message falls back to toString().
                e.message ?: e.toString()
            }
            runOnUiThread { status.text = text }
        }.start()
    }

    // 공유받은 파일은 앱 전용 저장소에 복사해 두고 보낸다.
    private fun share(intent: Intent) {
        val id = UUID.randomUUID().toString()
        // getParcelableExtra(String) is deprecated from API 33, but it is still the form used on
        // every level here.
        @Suppress("DEPRECATION")
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        // A stream wins over text when an intent carries both extras.
        val item = if (uri != null) {
            val file = File(filesDir, id)
            // The content is copied at once into filesDir, named by the id, so the queued item
            // points at a file the app owns.
            contentResolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            // The query yields null when the provider gives no cursor or no first row.
            val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
            // The MIME type comes from the resolver, then from the intent's type, then falls back
            // to application/octet-stream.
            val mime = contentResolver.getType(uri) ?: intent.type ?: "application/octet-stream"
            UploadItem(id, "file", null, file.path, name ?: uri.lastPathSegment ?: id, mime)
        } else if (text != null) {
            // The label is the first line, cut to 40 characters: "hello\nworld" gives "hello",
            // which the server then uses as the file name.
            UploadItem(id, "text", text, null, text.lineSequence().first().take(40), "text/plain")
        } else {
            // With neither a stream nor text, nothing is queued.
            return
        }
        queue.save(item)
    }
}
