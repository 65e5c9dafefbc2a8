/*
 * Drives the app by hand against a real server named in system properties. It pairs through the
 * screen and prints the status, then shares the given text and file, runs UploadService, and
 * prints each distinct notification line while waiting. Finally it prints the recent list. A
 * missing property makes System.getProperty return null, which fails at File or at the pairing
 * call.
 */
package com.beltero.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import java.io.File
import java.net.URLConnection
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Runs the app in its host, Robolectric, as the README shows; left out of the test run.
// Properties: server (address), code, text, file (path).
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        println("status: " + pairOnScreen(openScreen(), System.getProperty("server"), System.getProperty("code")))
        val file = File(System.getProperty("file"))
        // The type is guessed from the file name's extension, and an unknown extension gives
        // application/octet-stream.
        val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        openScreen(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, System.getProperty("text")))
        openScreen(Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))
        val seen = mutableSetOf<String>()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The watch lambda runs on every 20 ms poll until the service stops itself.
        runService {
            for (n in notifications.allNotifications) {
                val e = n.extras
                // Each line is the title followed by the text, or by the progress percent, or by
                // nothing when progress is indeterminate; for example "big.bin 40%".
                val line = "notification: ${e.getString(Notification.EXTRA_TITLE)} " +
                    (e.getString(Notification.EXTRA_TEXT)
                    ?: if (e.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) "" else "${e.getInt(Notification.EXTRA_PROGRESS)}%")
                // The set keeps a line that repeats across polls from printing twice.
                if (seen.add(line)) println(line)
            }
        }
        println("recent:\n" + openScreen().findViewById<TextView>(R.id.recent).text)
    }
}
