// Stand-in for the minified androidx.emoji2 TextView helper.
package s0

import android.widget.TextView

class g_2(@JvmField val a: TextView)
