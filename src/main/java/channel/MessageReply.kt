package channel

import methods.MethodResult

fun interface MessageReply {
    fun reply(reply: Any?)
}

// Holds the pending result of a method call until its task completes.
class ResultHolder(val result: MethodResult)
