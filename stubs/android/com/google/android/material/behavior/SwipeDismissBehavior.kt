// Stand-in for Material's SwipeDismissBehavior as minified: d is the swipe direction (0 start to
// end, 1 end to start), r() tells whether a view may be swiped away.
package com.google.android.material.behavior

import android.view.View

open class SwipeDismissBehavior<V : View> {
    @JvmField var d = 0

    open fun r(view: View): Boolean = true
}
