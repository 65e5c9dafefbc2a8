// Stand-ins for minified androidx.core.view.ContentInfoCompat parts that AppPrefs implements.
package k0

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo

// ContentInfoCompat.BuilderCompat.
interface c_2 {
    fun build(): f_2
    fun o(uri: Uri)
    fun s(flags: Int)
    fun setExtras(bundle: Bundle?)
}

// ContentInfoCompat.Compat: clip, flags, wrapped ContentInfo and source.
interface e_2 {
    fun d(): ClipData
    fun i(): Int
    fun l(): ContentInfo
    fun p(): Int
}

// ContentInfoCompat: a is the Compat it reads through.
class f_2(@JvmField val a: e_2)
