// Stand-in for androidx.lifecycle's minified CreationExtras.Empty holder.
package x0

import androidx.lifecycle.viewmodel.CreationExtras

object a_2 {
    @JvmField val b: CreationExtras = CreationExtras.Empty
}
