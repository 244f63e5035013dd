/*
 * Receives whether the other side handled a key event.
 */
package keyevents

fun interface KeyEventResponseHandler {
    fun onResponse(handled: Boolean)
}
