/*
 * Checks that AppPrefs, built around different library objects, passes calls on to the object it
 * was given. Each test builds one such wrapper, makes a call and asserts only the visible effect:
 * a closed menu, a forwarded callback, a posted or cleared handler task, a slid view, log lines or
 * a kept ViewModel. The menu, popup, behavior and host classes used here are the small classes
 * under the k, l, u0, q0 and related packages.
 */
package com.beltero.app

import android.content.BroadcastReceiver
import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.widget.ActionMenuView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.profileinstaller.ProfileInstallReceiver
import app.beltero.AppPrefs
import com.google.android.material.behavior.SwipeDismissBehavior
import java.io.IOException
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import k.e0_2
import k.f_2
import k.g_2
import k.m_2
import k.o_2
import k.x_2
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog
import u0.s_2

/**
 * A public no-argument constructor is what the reflective factory in the ViewModel test needs.
 */
class Model : ViewModel()

@RunWith(RobolectricTestRunner::class)
class AppPrefsCallbacksTest {
    /**
     * The submenu sits two levels below root, and e0_2.k() walks up through z, so the submenu's
     * root is root.
     */
    @Test
    fun menuPresenterCallbackClosesRootAndForwards() {
        val root = m_2()
        val submenu = e0_2(e0_2(root, o_2()), o_2())
        val own = m_2()
        val seen = mutableListOf<m_2>()
        val callback = object : x_2 {
            override fun a(menu: m_2, allMenusAreClosing: Boolean) { seen += menu }
            override fun h(menu: m_2): Boolean = seen.add(menu)
        }
        // The presenter holds own as its menu and the recording callback.
        val prefs = AppPrefs(0, l.k_2(own, callback))
        prefs.a(submenu, true)
        // The test expects closing the submenu with allMenusAreClosing to close the root menu that
        // k() reaches.
        assertTrue(root.closed)
        assertTrue(prefs.h(submenu))
        // A list's add always returns true, so this false, together with seen holding only two
        // entries, shows that h(own) is answered without asking the callback.
        assertFalse(prefs.h(own))
        // One entry comes from a(submenu, true) and one from h(submenu).
        assertEquals(listOf(submenu, submenu), seen)
    }

    /**
     * Chain: view.z is the click listener, whose toolbar holds providers; each provider wraps a
     * fragment manager whose o() says whether it took the item.
     */
    @Test
    fun actionMenuViewOffersItemToProvidersAndForwardsModeChange() {
        val view = ActionMenuView()
        val providers = u0.w_2()
        view.z = l.v2(l.e3_2(providers))
        val prefs = AppPrefs(0, view)
        providers.c.add(u0.y_2(s_2()))
        // The only provider's o() returns false, so the item is not taken.
        assertFalse(prefs.k(m_2(), RoboMenuItem()))
        providers.c.add(u0.y_2(object : s_2() { override fun o() = true }))
        // A second provider whose o() returns true makes k() return true.
        assertTrue(prefs.k(m_2(), RoboMenuItem()))
        val changed = mutableListOf<m_2>()
        view.u = object : k.k_2 {
            override fun k(menu: m_2, item: android.view.MenuItem) = false
            override fun r(menu: m_2) { changed += menu }
        }
        val menu = m_2()
        prefs.r(menu)
        assertEquals(listOf(menu), changed)
    }

    /**
     * The paused main looper only runs tasks when the test moves its clock on.
     */
    @Test
    fun hoverPostsHandOverToNextSubmenu() {
        val looper = shadowOf(Looper.getMainLooper())
        val handler = Handler(Looper.getMainLooper())
        val menu = m_2()
        val next = m_2()
        // The popup shows menu and then next, so hovering over menu hands over to next.
        val popup = g_2(handler).apply { h += f_2(menu); h += f_2(next) }
        val prefs = AppPrefs(0, popup)
        var stale = false
        // This task is due at 100 ms, inside the 199 ms idle below; stale staying false shows the
        // hover call cleared it from the handler.
        handler.postDelayed({ stale = true }, 100)
        prefs.c(menu, o_2())
        // Nothing closes by 199 ms and next closes at 200 ms, so the hand-over is posted with a
        // 200 ms delay.
        looper.idleFor(Duration.ofMillis(199))
        assertFalse(next.closed)
        looper.idleFor(Duration.ofMillis(1))
        assertTrue(next.closed)
        assertFalse(stale)

        next.closed = false
        prefs.c(menu, o_2())
        // Leaving the item and then hovering over a menu the popup does not show are expected to
        // leave the handler empty; Duration.ZERO is what the shadow reports when nothing is
        // scheduled.
        prefs.f(menu, RoboMenuItem())
        prefs.c(m_2(), o_2())
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun contentInfoBuildsAndReadsBack() {
        val clip = ClipData.newPlainText("label", "text")
        // Built from a clip with source 1, this AppPrefs acts as the content-info builder.
        val builder = AppPrefs(clip, 1)
        val link = Uri.parse("https://example.com/a")
        builder.o(link)
        builder.s(1)
        builder.setExtras(Bundle().apply { putString("key", "value") })
        // build() wraps the result, and field a is the Compat it reads through.
        val info = builder.build().a
        assertEquals("text", info.d().getItemAt(0).text)
        assertEquals(1, info.i())
        assertEquals(1, info.p())
        assertEquals(link, info.l().linkUri)
        assertEquals("value", info.l().extras!!.getString("key"))
        assertTrue(info.toString().startsWith("ContentInfoCompat{"))
    }

    @Test
    fun emojiLoaderRunsOnItsOwnThreadAndShutsDown() {
        val threads = LinkedBlockingQueue<Thread>()
        AppPrefs(0, null).b(object : q0.d_2() {
            override fun b(throwable: Throwable) { threads.put(Thread.currentThread()) }
        })
        // poll waits up to 5 s, and !! fails the test if no callback ran.
        val thread = threads.poll(5, TimeUnit.SECONDS)!!
        assertEquals("EmojiCompatInitializer", thread.name)
        // Idle, it would live 15 s; shut down, it ends now.
        thread.join(5_000)
        assertFalse(thread.isAlive)
    }

    @Test
    fun swipeDismissSlidesViewOffByDirection() {
        val behavior = SwipeDismissBehavior<View>()
        val prefs = AppPrefs(0, behavior)
        // Each triple is direction, RTL and the expected left edge: a 100-pixel-wide view at 0
        // ends at left 100 for direction 0 in LTR, and at −100 when either the direction is 1 or
        // the layout is RTL.
        for ((direction, rtl, left) in listOf(Triple(0, false, 100), Triple(1, false, -100), Triple(0, true, -100))) {
            val view = object : View(app) {
                override fun getLayoutDirection() = if (rtl) LAYOUT_DIRECTION_RTL else LAYOUT_DIRECTION_LTR
            }
            view.layout(0, 0, 100, 10)
            behavior.d = direction
            assertTrue(prefs.e(view))
            assertEquals(left, view.left)
            assertEquals(0f, view.alpha)
        }
        // r() returning false marks the view as not swipeable, so e() is expected to return false
        // and leave alpha at 1.
        val fixed = object : SwipeDismissBehavior<View>() { override fun r(view: View) = false }
        val view = View(app)
        assertFalse(AppPrefs(0, fixed).e(view))
        assertEquals(1f, view.alpha)
    }

    @Test
    fun profileInstallerResultIsLoggedAndSet() {
        val receiver = ProfileInstallReceiver()
        // BroadcastReceiver.setResultCode throws when no result is pending, so the receiver needs
        // one before m() can set a code.
        receiver.pendingResult = BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0)
        val prefs = AppPrefs(0, receiver)
        prefs.m(1, null)
        prefs.m(7, IOException("disk"))
        // The expected logs are one debug line for code 1, one error line with the throwable for
        // code 7, and one debug line from j().
        prefs.j()
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        assertEquals(
            listOf(Log.DEBUG to "RESULT_INSTALL_SUCCESS", Log.ERROR to "RESULT_IO_EXCEPTION",
                Log.DEBUG to "DIAGNOSTIC_PROFILE_IS_COMPRESSED"),
            logs.map { it.type to it.msg }
        )
        assertEquals("disk", logs[1].throwable.message)
        // The receiver's result code is the last code passed to m().
        assertEquals(7, receiver.resultCode)
    }

    @Test
    fun viewModelIsOnePerClassInAStore() {
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.getDeclaredConstructor().newInstance()
        }
        val prefs = AppPrefs(ViewModelStore(), factory)
        val model = prefs.getViewModel(Model::class.java)
        assertSame(model, prefs.getViewModel(Model::class.java))
        // Instances are kept per store: a new ViewModelStore gets a new instance.
        assertNotSame(model, AppPrefs(ViewModelStore(), factory).getViewModel(Model::class.java))
        val anonymous = object : ViewModel() {}
        // ViewModelProvider.get rejects local and anonymous classes, which have no canonical name
        // to build a key from.
        assertThrows(IllegalArgumentException::class.java) { prefs.getViewModel(anonymous.javaClass) }
    }

    @Test
    fun dispatchToHostReachesFragmentManager() {
        var dispatched = 0
        // The fragment manager's L() is expected to run exactly once.
        AppPrefs(0, u0.r_2(object : s_2() { override fun L() { dispatched++ } })).dispatchToHost()
        assertEquals(1, dispatched)
    }
}
