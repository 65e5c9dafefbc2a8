// Stand-ins for minified androidx.core.view.accessibility classes that AppPrefs names.
package l0

import android.view.View

// AccessibilityNodeInfoCompat.
class f_2

// AccessibilityNodeProviderCompat, made around the object that answers its calls.
class g_2(@JvmField val a: Any)

// AccessibilityViewCommand: e() performs the command on a view.
interface o_2 {
    fun e(view: View): Boolean
}
