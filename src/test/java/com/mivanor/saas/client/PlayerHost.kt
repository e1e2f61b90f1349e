package com.mivanor.saas.client

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * Does Android's part for the tests and the start example: launches MainActivity, starts the
 * activity that it asks for, moves the clock, and hands the player's result back to MainActivity.
 * The Dart side is played through the messenger stand-in.
 */
class PlayerHost {
    val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val messenger: BinaryMessenger = main.flutterEngine!!.dartExecutor.binaryMessenger
    /** The open player activity's controller, until it has closed. */
    var playerController: ActivityController<VideoPlayerActivity>? = null
        private set
    private var playerStarted = false
    private var requestIntent: Intent? = null

    val player: VideoPlayerActivity? get() = playerController?.get()

    /** The ExoPlayer behind the open player's view. */
    val exoPlayer: Player? get() = player?.findViewById<StyledPlayerView>(R.id.playerView)?.player

    init {
        // Keeps the vsync thread from moving the clock.
        ShadowChoreographer.setPaused(true)
    }

    fun call(method: String, arguments: Any? = null) = messenger.callFromDart(CHANNEL, method, arguments)

    /** Dart's calls on the channel, by method name, in order. */
    fun callsToDart(method: String) = messenger.callsToDart.filter { it.second.method == method }.map { it.second.arguments }

    /** Dart opens the player; the activity that MainActivity asks for is started as Android does. */
    fun open(
        url: String? = CLIP,
        position: Int = 0,
        autoPlay: Boolean = true,
        watermarkText: String? = null,
    ): BinaryMessenger.Answer {
        val answer = call(
            "openFullScreen",
            mapOf("url" to url, "position" to position, "autoPlay" to autoPlay, "watermarkText" to watermarkText)
        )
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        requestIntent = intent
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).create()
        playerController = controller
        // An activity that finishes in onCreate goes straight to onDestroy.
        playerStarted = !controller.get().isFinishing
        if (playerStarted) controller.start().postCreate(null).resume().visible()
        closeIfFinished()
        return answer
    }

    /** Moves the clock by the given milliseconds, letting the player's threads keep pace. */
    fun advance(milliseconds: Long) {
        val end = SystemClock.uptimeMillis() + milliseconds
        while (true) {
            idleAll()
            closeIfFinished()
            val now = SystemClock.uptimeMillis()
            if (now >= end) return
            // The file loader reads in real time, so the clock waits while it runs.
            if (Thread.getAllStackTraces().keys.any { it.name.startsWith("ExoPlayer:Loader") && it.state == Thread.State.RUNNABLE }) {
                Thread.sleep(1)
                continue
            }
            val next = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis()
            val step = minOf(10L, end - now, if (next > now) next - now else 10L)
            ShadowSystemClock.advanceBy(Duration.ofMillis(step))
        }
    }

    /** Moves the clock until the player is ready and its start-up seek has landed. */
    fun advanceUntilReady() {
        repeat(500) {
            if (exoPlayer?.playbackState == Player.STATE_READY &&
                player?.findViewById<StyledPlayerView>(R.id.playerView)?.visibility == View.VISIBLE
            ) return
            advance(10)
        }
        throw AssertionError("the player did not get ready")
    }

    private fun idleAll() {
        do {
            var allIdle = true
            for (looper in ShadowLooper.getAllLoopers()) {
                val shadow = shadowOf(looper)
                if (looper == Looper.getMainLooper() || !looper.thread.isAlive || shadow.isIdle) continue
                shadow.idle()
                allIdle = false
            }
        } while (!allIdle)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Once the player finishes, it is closed and its result handed to MainActivity. */
    private fun closeIfFinished() {
        val controller = playerController ?: return
        val activity = controller.get()
        if (!activity.isFinishing) return
        playerController = null
        if (playerStarted) controller.pause()
        shadowOf(main).receiveResult(requestIntent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        if (playerStarted) controller.stop()
        controller.destroy()
        idleAll()
    }

    companion object {
        const val CHANNEL = "com.mivanor.saas.client/video_player"

        /** A 10 s video-only clip, 160x120 at 10 frames a second. */
        val CLIP: String = Uri.fromFile(File("src/test/resources/clip.mp4").absoluteFile).toString()
    }
}
