/*
 * Connects Dart's video-player channel to a native full-screen player activity.
 * configureFlutterEngine registers the plugins, then builds the channel and publishes it in
 * channelRef so that VideoPlayerActivity can call Dart. An openFullScreen call starts the player
 * for a result and keeps its Result pending until onActivityResult answers it with the position
 * and a completed flag. Every other known method goes straight to
 * VideoPlayerActivity.activeActivity and is answered at once. Calls can only arrive after
 * configureFlutterEngine has set the handler.
 */
package com.mivanor.saas.client

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    // The openFullScreen call that is answered when the player closes.
    private var openFullScreenResult: MethodChannel.Result? = null

    companion object {
        private const val CHANNEL = "com.mivanor.saas.client/video_player"
        /**
         * onActivityResult answers Dart only for this request code and ignores results for any
         * other code.
         */
        private const val OPEN_FULL_SCREEN_REQUEST = 1001

        /** The channel to Dart, through which VideoPlayerActivity reports. */
        var channelRef: MethodChannel? = null
    }

    /**
     * Plugins are registered before the channel exists, so the handler is only set on an engine
     * that already has its plugins.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        ManualPluginRegistrant.registerWith(flutterEngine)
        // Each engine configuration replaces channelRef, so the player always reports through the
        // latest engine's channel.
        channelRef = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).apply {
            setMethodCallHandler { call, result -> onMethodCall(call, result) }
        }
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "openFullScreen") {
            // The Result stays unanswered here and is answered in onActivityResult when the player
            // closes.
            openFullScreenResult = result
            val intent = Intent(this, VideoPlayerActivity::class.java).apply {
                putExtra("url", call.argument<String>("url"))
                // A missing position becomes 0. A Long sent from Dart is cut to Int here, and the
                // player reads it back as an Int extra.
                putExtra("position", call.number("position").toInt())
                // A missing autoPlay means play: Dart has to send false to open the player paused.
                putExtra("autoPlay", call.argument<Boolean>("autoPlay") ?: true)
                putExtra("watermarkText", call.argument<String>("watermarkText"))
            }
            startActivityForResult(intent, OPEN_FULL_SCREEN_REQUEST)
            return
        }
        // Each call goes to the open player; without one the answer is false, and a method that
        // returns nothing is answered true.
        val player = VideoPlayerActivity.activeActivity
        // The answer comes from what the player method returns. A Boolean passes through, so false
        // stays false. Unit is non-null and becomes true. A null player makes player?.x() null,
        // which becomes false.
        val answer: Any? = when (call.method) {
            "closeFromFlutter" -> player?.closeFromFlutter()
            "seekVideo" -> player?.seekVideo(call.number("position").toLong())
            "pauseVideo" -> player?.pauseVideo()
            "showSignOverlay" -> player?.showSignOverlay(
                call.number("sessionId").toInt(),
                call.number("remainingMilliseconds").toLong(),
                call.number("generation").toInt(),
                call.number("remainingSignCount").toInt(),
                call.argument<Boolean>("playSound") ?: false
            )
            "hideSignOverlay" -> player?.hideSignOverlay()
            "showSignCountdownOverlay" -> player?.showSignCountdownOverlay(
                call.number("sessionId").toInt(),
                call.number("remainingMilliseconds").toLong(),
                call.number("generation").toInt()
            )
            "showSignCountdownMarkOverlay" -> player?.showSignCountdownMarkOverlay(
                call.number("sessionId").toInt(),
                call.number("remainingMilliseconds").toLong(),
                call.number("generation").toInt()
            )
            "hideSignCountdownOverlay" -> player?.hideSignCountdownOverlay()
            "setSignPresentationPlan" -> player?.setSignPresentationPlan(
                call.number("generation").toInt(),
                call.argument<List<*>>("segments") ?: emptyList<Any>()
            )
            "clearSignPresentationPlan" -> player?.clearSignPresentationPlan()
            else -> return result.notImplemented()
        }
        // Example: seekVideo returning Unit is answered true. With no open player the answer is
        // null and becomes false. A method returning false is answered false.
        result.success(answer as? Boolean ?: (answer != null))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != OPEN_FULL_SCREEN_REQUEST) return
        // If the player finished without result data, Dart gets position 0 and completed false.
        openFullScreenResult?.success(
            mapOf(
                "position" to (data?.getIntExtra("position", 0) ?: 0),
                "completed" to (data?.getBooleanExtra("completed", false) ?: false)
            )
        )
        // A Flutter Result may only be answered once, so it is dropped after use and a later
        // result with the same code answers nothing.
        openFullScreenResult = null
    }

    // Dart sends whole numbers as Int or Long; a missing one counts as 0.
    private fun MethodCall.number(key: String): Number = argument<Number>(key) ?: 0
}
