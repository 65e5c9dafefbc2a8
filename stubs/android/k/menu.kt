// Stand-ins for appcompat's minified menu classes (androidx.appcompat.view.menu), with only the
// members that AppPrefs uses.
package k

import android.os.Handler
import android.view.MenuItem

// MenuBuilder: k() gives the root menu, c() closes the menu.
open class m_2 {
    @JvmField var closed = false

    open fun k(): m_2 = this

    fun c(allMenusAreClosing: Boolean) {
        closed = true
    }
}

// SubMenuBuilder: z is the parent menu, A the item that opens it.
class e0_2(@JvmField val z: m_2, @JvmField val A: o_2) : m_2() {
    override fun k(): m_2 = z.k()
}

// MenuItemImpl.
class o_2

// MenuPresenter.Callback: a() on close, h() on opening a submenu.
interface x_2 {
    fun a(menu: m_2, allMenusAreClosing: Boolean)
    fun h(menu: m_2): Boolean
}

// MenuBuilder.Callback: k() on a selected item, r() on a menu mode change.
interface k_2 {
    fun k(menu: m_2, item: MenuItem): Boolean
    fun r(menu: m_2)
}

// CascadingMenuPopup's CascadingMenuInfo: b is its menu.
class f_2(@JvmField val b: m_2)

// CascadingMenuPopup: f is its handler, h the menus it shows, outermost first.
class g_2(@JvmField val f: Handler) {
    @JvmField val h = ArrayList<f_2>()
}

// CascadingMenuPopup's hover hand-over: closes the next submenu, if there is one.
class e_2(listener: Any, private val next: f_2?, item: o_2, menu: m_2) : Runnable {
    override fun run() {
        next?.b?.c(false)
    }
}
