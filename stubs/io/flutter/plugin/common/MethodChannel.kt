// Stand-in for Flutter's method channels (io.flutter.* is not served). No Dart code runs here: the
// BinaryMessenger is where a test or the start plays the Dart side, calling in and seeing calls out.
package io.flutter.plugin.common

import android.content.Intent

class BinaryMessenger {
    /** One call that native code invoked on the Dart side. */
    data class DartCall(val channel: String, val method: String, val arguments: Any?)

    /** The Dart side's view of one reply: a value, an error, or not implemented. */
    class Reply : MethodChannel.Result {
        var replied = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            replied = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            replied = true
            this.errorCode = errorCode
        }

        override fun notImplemented() {
            replied = true
            notImplemented = true
        }
    }

    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    val callsToDart = mutableListOf<DartCall>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun sendToDart(call: DartCall) {
        callsToDart += call
    }

    /** Dart side: invokes [method] on [channel]; a channel with no handler answers not implemented. */
    fun invokeFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        // An exception from the handler escapes here, while Flutter catches it and replies with an
        // error.
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
        return reply
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setHandler(name, handler)
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sendToDart(BinaryMessenger.DartCall(name, method, arguments))
    }
}

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
