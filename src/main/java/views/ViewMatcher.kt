/*
 * Decides for one view, possibly null, whether it matches.
 */
package views

import android.view.View

fun interface ViewMatcher {
    fun matchesViewClass(view: View?): Boolean
}
