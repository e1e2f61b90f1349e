/*
 * Runs MainActivity under Robolectric and drives it through PlayerHost as Dart would: open the
 * player, move the simulated clock, then check the ExoPlayer, the player's views, the calls sent
 * to Dart and the answer to openFullScreen. Positions are compared within 100 ms because the clock
 * moves in steps and the player's threads run between them. Lifecycle order is checked through the
 * fullScreenLifecycleChanged calls that the player sends.
 */
package com.mivanor.saas.client

import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import dev.steenbakker.mobile_scanner.MobileScannerPlugin
import io.flutter.plugins.webviewflutter.WebViewFlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player's jobs, driven as Dart drives them, through MainActivity's channel. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a freshly launched
     * MainActivity.
     */
    private val host = PlayerHost()

    @After
    fun closePlayer() {
        // The chain stops at null when the test already closed the player, for example by back or
        // by reaching the end.
        host.playerController?.pause()?.stop()?.destroy()
    }

    private fun assertNear(expected: Long, actual: Long) =
        assertTrue("expected about $expected, was $actual", Math.abs(expected - actual) <= 100)

    /**
     * Each lifecycle call carries a map, and only its state value is kept, in the order the calls
     * were sent.
     */
    private fun lifecycleStates() = host.callsToDart("fullScreenLifecycleChanged").map { (it as Map<*, *>)["state"] }

    @Test
    fun openFullScreenCoversUntilReadyThenSeeksAndPlays() {
        // Before the player is ready, it is already landscape and full screen. A black overlay
        // covers the hidden player view, playWhenReady is still false, and fullScreenReady has
        // been sent.
        host.open(position = 2000)
        val player = host.player!!
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.requestedOrientation)
        assertTrue(player.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.blackOverlay).visibility)
        assertEquals(View.INVISIBLE, player.findViewById<View>(R.id.playerView).visibility)
        assertFalse(host.exoPlayer!!.playWhenReady)
        assertTrue(host.callsToDart("fullScreenReady").isNotEmpty())

        host.advanceUntilReady()
        assertEquals(View.GONE, player.findViewById<View>(R.id.blackOverlay).visibility)
        // The start-up seek to 2000 has landed by the time the overlay is gone.
        assertNear(2000, host.exoPlayer!!.currentPosition)
        host.advance(1000)
        assertTrue(host.exoPlayer!!.isPlaying)
        // One more second of play from 2000 gives about 3000.
        assertNear(3000, host.exoPlayer!!.currentPosition)
    }

    @Test
    fun progressEachSecondAndLifecycleEvents() {
        host.open()
        host.advanceUntilReady()
        // Progress calls sent before this point are skipped, so only the 3000 ms window is
        // counted: one call per second gives 3.
        val before = host.callsToDart("fullScreenProgress").size
        host.advance(3000)
        val progress = host.callsToDart("fullScreenProgress").drop(before).map { it as Map<*, *> }
        assertEquals(3, progress.size)
        assertTrue(progress.all { it["isPlaying"] == true })
        assertNear(1000, (progress[1]["position"] as Int - progress[0]["position"] as Int).toLong())

        // Leaving the app releases the player; coming back makes a new one at the same position.
        host.playerController!!.pause().stop()
        host.advance(100)
        // Pausing and stopping the activity sends paused, then stopped, after the first resumed.
        assertEquals(listOf("resumed", "paused", "stopped"), lifecycleStates())
        host.playerController!!.start().resume()
        host.advanceUntilReady()
        // The new player resumes near 3000, the position reached after 3 s of play from 0.
        assertNear(3000, host.exoPlayer!!.currentPosition)
        assertEquals("resumed", lifecycleStates().last())
    }

    @Test
    fun leavingOrClosingBeforeReadyKeepsThePositionAndPlayIntent() {
        host.open(position = 2000)
        // The activity leaves and comes back before the first player is ready. The 2000 start and
        // the wish to play still carry over, so 500 ms later it is playing near 2500.
        host.playerController!!.pause().stop().start().resume()
        host.advanceUntilReady()
        host.advance(500)
        assertTrue(host.exoPlayer!!.isPlaying)
        assertNear(2500, host.exoPlayer!!.currentPosition)
        host.player!!.onBackPressed()
        host.advance(10)

        // A second open is closed before it gets ready, and it still answers the position it was
        // asked to start at.
        val answer = host.open(position = 2000)
        host.player!!.onBackPressed()
        host.advance(10)
        assertEquals(2000, (answer.value as Map<*, *>)["position"])
    }

    @Test
    fun backButtonAnswersTheOpenCallWithPosition() {
        val answer = host.open()
        host.advanceUntilReady()
        host.advance(1500)
        // Pressing the on-screen back button closes the player and answers the pending
        // openFullScreen call.
        host.player!!.findViewById<ImageButton>(R.id.backButton).performClick()
        host.advance(10)

        assertNull(host.player)
        val result = answer.value as Map<*, *>
        assertNear(1500, (result["position"] as Int).toLong())
        assertEquals(false, result["completed"])
        // A close by the back button reports exiting where leaving the app reported paused.
        assertEquals(listOf("resumed", "exiting", "stopped"), lifecycleStates())
    }

    @Test
    fun playingToTheEndAnswersCompleted() {
        // The clip runs 10 s, so 2500 ms of play from 8000 passes its end and the player closes
        // itself with completed true.
        val answer = host.open(position = 8000)
        host.advanceUntilReady()
        host.advance(2500)

        assertNull(host.player)
        assertEquals(true, (answer.value as Map<*, *>)["completed"])
    }

    @Test
    fun seekWhilePausedLandsAndStaysPaused() {
        host.open(autoPlay = false)
        host.advanceUntilReady()
        host.advance(1000)
        assertFalse(host.exoPlayer!!.isPlaying)
        // With autoPlay false, the player stays at 0 even after a second has passed.
        assertEquals(0L, host.exoPlayer!!.currentPosition)

        // The call is answered true because the player method returned a non-null, non-false
        // value.
        assertEquals(true, host.call("seekVideo", mapOf("position" to 3000)).value)
        host.advance(500)
        assertNear(3000, host.exoPlayer!!.currentPosition)
        // The seek lands at 3000 without turning play on.
        assertFalse(host.exoPlayer!!.playWhenReady)
    }

    @Test
    fun seekBeforeReadyIsKeptUntilReady() {
        host.open()
        // The seek arrives before the player is ready and replaces the start position. After the
        // player is ready, 500 ms of play from 2500 gives about 3000.
        host.call("seekVideo", mapOf("position" to 2500))
        host.advanceUntilReady()
        host.advance(500)
        assertNear(3000, host.exoPlayer!!.currentPosition)
        assertTrue(host.exoPlayer!!.isPlaying)
    }

    @Test
    fun pauseVideoPauses() {
        host.open()
        host.advanceUntilReady()
        host.advance(500)
        host.call("pauseVideo")
        host.advance(1000)
        assertFalse(host.exoPlayer!!.isPlaying)
        // The pause lands after 500 ms of play, and the position holds there through the next
        // second.
        assertNear(500, host.exoPlayer!!.currentPosition)
    }

    @Test
    fun withoutUrlThePlayerClosesAtOnce() {
        // Without a url, the player finishes in onCreate: activeActivity stays null and Dart gets
        // position 0 and completed false.
        val answer = host.open(url = null)
        assertNull(VideoPlayerActivity.activeActivity)
        assertEquals(mapOf("position" to 0, "completed" to false), answer.value)
    }

    @Test
    fun pluginsAreRegisteredAndCallsWithoutPlayerAnswerFalse() {
        // The plugins come from ManualPluginRegistrant, called in configureFlutterEngine.
        val plugins = host.main.flutterEngine!!.plugins
        assertTrue(plugins.has(MobileScannerPlugin::class.java))
        assertTrue(plugins.has(WebViewFlutterPlugin::class.java))
        assertEquals(false, host.call("pauseVideo").value)
        // With no open player, the call is answered false before its arguments are read, so the
        // missing arguments do not matter.
        assertEquals(false, host.call("showSignOverlay", mapOf("remainingMilliseconds" to 5000)).value)
        // An unknown method goes to the else branch and is answered notImplemented.
        assertTrue(host.call("fullScreenPlay").notImplemented)
    }
}
