// Stand-in for Flutter's embedding (the host engine): its channels. Messages pass in-process as
// they are, with no byte encoding; an empty (null) reply means that nothing answered.
package io.flutter.plugin.common

/** One end of an engine's link between Android and Dart; what it sends reaches the other end. */
class BinaryMessenger(peer: BinaryMessenger? = null) {
    private var other: BinaryMessenger = peer ?: this
    private val handlers = HashMap<String, ((Any?, (Any?) -> Unit) -> Unit)?>()

    init {
        peer?.other = this
    }

    /**
     * Handlers run at once on the caller's thread; Flutter delivers across the engine
     * asynchronously.
     */
    fun send(channel: String, message: Any?, callback: (Any?) -> Unit) {
        other.handlers[channel]?.invoke(message, callback) ?: callback(null)
    }

    fun setMessageHandler(channel: String, handler: ((Any?, (Any?) -> Unit) -> Unit)?) {
        handlers[channel] = handler
    }
}

class StandardMessageCodec {
    companion object {
        val INSTANCE = StandardMessageCodec()
    }
}

@Suppress("UNCHECKED_CAST")
class BasicMessageChannel<T>(private val messenger: BinaryMessenger, private val name: String, codec: StandardMessageCodec) {
    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    fun interface Reply<T> {
        fun reply(reply: T?)
    }

    fun setMessageHandler(handler: MessageHandler<T>?) =
        messenger.setMessageHandler(name, handler?.let { h -> { m, r -> h.onMessage(m as T?, Reply { r(it) }) } })

    fun send(message: T, callback: Reply<T>) = messenger.send(name, message) { callback.reply(it as T?) }
}

class MethodCall(val method: String, val arguments: Any?)

/** A success travels as a one-item list. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * No error() here, unlike Flutter's Result.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) =
        messenger.setMessageHandler(name, handler?.let { h ->
            { call, reply ->
                h.onMethodCall(call as MethodCall, object : Result {
                    override fun success(result: Any?) = reply(listOf(result))
                    override fun notImplemented() = reply(null)
                })
            }
        })

    fun invokeMethod(method: String, arguments: Any?, callback: Result) =
        messenger.send(name, MethodCall(method, arguments)) {
            if (it == null) callback.notImplemented() else callback.success((it as List<*>)[0])
        }
}
