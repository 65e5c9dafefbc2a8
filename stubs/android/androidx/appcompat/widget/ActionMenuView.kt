// Stand-in for appcompat's ActionMenuView as minified: z is its item click listener, u its menu
// builder callback.
package androidx.appcompat.widget

class ActionMenuView {
    @JvmField var z: Any? = null
    @JvmField var u: k.k_2? = null
}
