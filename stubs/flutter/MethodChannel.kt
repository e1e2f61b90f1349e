// Stand-in for Flutter's MethodChannel (io.flutter.plugin.common), which no registry here serves:
// calls go straight to the messenger, which plays the Dart side, with no codec in between.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.callsToDart.add(name to MethodCall(method, arguments))
    }
}
