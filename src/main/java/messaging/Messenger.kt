package messaging

import channel.MessageReply

fun interface MessageHandler {
    fun handleCall(obj: Any?, messageReply: MessageReply)
}

fun interface ReplyListener {
    fun onMessage(obj: Any?)
}

// The engine's side of the message channels, handed in by the host.
interface Messenger {
    fun setMessageHandler(channel: String, handler: MessageHandler?)

    fun send(channel: String, message: Any?, listener: ReplyListener?)
}
