// Stand-ins for minified androidx.core and androidx.fragment parts that AppPrefs reaches.
package u0

import java.util.concurrent.CopyOnWriteArrayList

// FragmentManager with no fragments: L() runs pending work, o() offers a selected options item to
// the fragments and tells whether one took it.
open class s_2 {
    open fun L() {}

    open fun o(): Boolean = false
}

// FragmentActivity's host callbacks: d is the fragment manager.
class r_2(@JvmField val d: s_2)

// A fragment manager's MenuProvider: a is that manager.
class y_2(@JvmField val a: s_2)

// MenuHostHelper: c holds the menu providers.
class w_2 {
    @JvmField val c = CopyOnWriteArrayList<y_2>()
}
