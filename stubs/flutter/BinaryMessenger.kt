// Stand-in for Flutter's BinaryMessenger (io.flutter.plugin.common), which no registry here serves.
// It stands for the Dart side too: it keeps each call that Android sends to Dart, and lets whoever
// plays Dart send a call to the handler set on a channel and read the answer.
package io.flutter.plugin.common

class BinaryMessenger {
    /** Each call sent to Dart, in order, as channel name and call. */
    val callsToDart = mutableListOf<Pair<String, MethodCall>>()
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()

    /** Sends a call from Dart; the returned answer is filled when the handler answers. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Answer {
        val answer = Answer()
        val handler = handlers[channel]
        if (handler == null) answer.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), answer)
        return answer
    }

    /** What Dart gets back for one call. */
    class Answer : MethodChannel.Result {
        var value: Any? = null
            private set
        var notImplemented = false
            private set

        override fun success(result: Any?) {
            value = result
        }

        override fun notImplemented() {
            notImplemented = true
        }

        override fun toString() = if (notImplemented) "not implemented" else value.toString()
    }
}
