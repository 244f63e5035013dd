// Stand-in for the host's message engine: it carries messages between the plug-in and the other
// side in this process, with no codec or thread of its own.
package stubs

import messaging.MessageHandler
import messaging.Messenger
import messaging.ReplyListener

class LocalMessenger : Messenger {
    private val pluginHandlers = HashMap<String, MessageHandler>()
    private val otherSideHandlers = HashMap<String, MessageHandler>()

    override fun setMessageHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) pluginHandlers.remove(channel) else pluginHandlers[channel] = handler
    }

    // A send on a channel that the other side has no handler for is answered with null.
    override fun send(channel: String, message: Any?, listener: ReplyListener?) {
        val handler = otherSideHandlers[channel]
        if (handler == null) listener?.onMessage(null) else handler.handleCall(message) { listener?.onMessage(it) }
    }

    /** The other side's handler for what the plug-in sends on [channel]. */
    fun setOtherSideHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) otherSideHandlers.remove(channel) else otherSideHandlers[channel] = handler
    }

    /** Calls the plug-in's handler on [channel] as the other side would, and returns its reply. */
    fun call(channel: String, message: Any?): Any? {
        var answer: Any? = null
        pluginHandlers[channel]?.handleCall(message) { answer = it }
        return answer
    }
}
