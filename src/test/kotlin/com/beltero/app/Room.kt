package com.beltero.app

import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import app.beltero.AppPrefs
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.RoomServer

// Test helpers: the room server stand-in on a free loopback port, the screen, and waiting.
class Room(max: Long = Long.MAX_VALUE) {
    val dir: File = Files.createTempDirectory("room").toFile()
    val log = ByteArrayOutputStream()
    val server = RoomServer(0, dir.toPath(), max, PrintStream(log, true))
    val url = "http://127.0.0.1:${server.port()}"

    // Claims the current code and stores the room as the screen does.
    fun pair(prefs: AppPrefs) {
        val room = prefs.claimPairing(url, server.code, "test")
        store(prefs, url, room.roomId, room.token)
    }
}

val app get() = RuntimeEnvironment.getApplication()

fun store(prefs: AppPrefs, url: String, roomId: String, token: String) {
    (prefs.target as SharedPreferences).edit().putString(AppPrefs.KEY_BASE_URL, url)
        .putString(AppPrefs.KEY_ROOM_ID, roomId).putString(AppPrefs.KEY_TOKEN, token).commit()
}

fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun openScreen(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

// Types the address and the code, presses pair and gives the status that then shows.
fun pairOnScreen(screen: MainActivity, url: String, code: String): String {
    val status = screen.findViewById<TextView>(R.id.status)
    status.text = ""
    screen.findViewById<EditText>(R.id.address).setText(url)
    screen.findViewById<EditText>(R.id.code).setText(code)
    screen.findViewById<TextView>(R.id.pair).performClick()
    waitFor { shadowOf(Looper.getMainLooper()).idle(); status.text.isNotEmpty() }
    return status.text.toString()
}

// Starts UploadService as Android does and waits until it stops itself, calling watch meanwhile.
fun runService(watch: () -> Unit = {}) {
    val service = Robolectric.buildService(UploadService::class.java).create().startCommand(0, 1).get()
    waitFor { watch(); shadowOf(service).isStoppedBySelf }
}

fun notice(id: Int = 1002) = shadowOf(app.getSystemService(NotificationManager::class.java))
    .getNotification(id)?.extras
