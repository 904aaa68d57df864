// Stand-in for Flutter's method channels, which no registry here serves: no codec and no engine. It delivers
// a call made on the Dart side to the handler registered under that channel's name, and hands its answer back.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    // The Dart side's call: returns what the handler answers, and throws when it has no such method.
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Any? {
        val handler = handlers[channel] ?: throw IllegalStateException("no handler on channel $channel")
        var answer: Any? = null
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = result
            }

            override fun notImplemented() {
                throw UnsupportedOperationException("$channel has no method $method")
            }
        })
        return answer
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
