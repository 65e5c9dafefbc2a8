// Stand-in for the minified androidx.emoji2 EditText helper.
package b0

import android.widget.EditText

class i(@JvmField val a: EditText)
