// Stand-ins for appcompat's minified widget classes (androidx.appcompat.widget), with only the
// members that AppPrefs uses.
package l

import android.view.MenuItem
import k.m_2
import k.o_2
import k.x_2
import u0.w_2

// AppCompat text helper callbacks.
interface f2_2 {
    fun g(value: Int)
    fun n(value: Int)
    fun q(unit: Int, size: Float)
}

// MenuItemHoverListener: c() on entering an item, f() on leaving it.
interface y0_2 {
    fun c(menu: m_2, item: o_2)
    fun f(menu: m_2, item: MenuItem)
}

// ActionMenuPresenter: c is its menu, e its callback.
class k_2(@JvmField val c: m_2?, @JvmField val e: x_2?)

// Toolbar: G holds its menu providers.
class e3_2(@JvmField val G: w_2)

// Toolbar's item click listener for its ActionMenuView: a is the toolbar.
class v2(@JvmField val a: e3_2)
