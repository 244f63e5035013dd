package views

import android.view.View

fun interface ViewMatcher {
    fun matchesViewClass(target: View?): Boolean
}
