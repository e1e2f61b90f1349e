/*
 * Exercises VideoPlayerActivity's overlays through the same channel calls Dart uses: the check-in
 * prompt, the mark with its 3-2-1 animation, and plans of position segments. Each test also checks
 * the watermark and the handling of player errors. What is on screen is read from the views added
 * to videoContainer after its first five children, told apart by how many ImageViews they hold.
 * Callbacks to Dart are read back through host.callsToDart, and timings come from the simulated
 * clock that PlayerHost moves.
 */
package com.mivanor.saas.client

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The check-in prompt, countdown, presentation plan, watermark and player errors, driven as Dart drives them. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    private val host = PlayerHost()
    /**
     * Looked up anew on each use, so it always reads the player that is open now.
     */
    private val container get() = host.player!!.findViewById<FrameLayout>(R.id.videoContainer)
    /**
     * The arguments that callbacks for sessionId 1 and generation 2 are expected to carry.
     */
    private val session = mapOf("sessionId" to 1, "generation" to 2)

    @After
    fun closePlayer() {
        host.playerController?.pause()?.stop()?.destroy()
    }

    private fun startPlaying(autoPlay: Boolean = true) {
        host.open(autoPlay = autoPlay)
        host.advanceUntilReady()
    }

    /**
     * The remaining sign count is always 2, which is the 2 in the expected prompt texts.
     */
    private fun sign(sessionId: Int, remaining: Int, generation: Int, playSound: Boolean = false) = host.call(
        "showSignOverlay",
        mapOf(
            "sessionId" to sessionId, "remainingMilliseconds" to remaining, "generation" to generation,
            "remainingSignCount" to 2, "playSound" to playSound
        )
    ).value

    private fun mark(sessionId: Int, remaining: Int, generation: Int) = host.call(
        "showSignCountdownMarkOverlay",
        mapOf("sessionId" to sessionId, "remainingMilliseconds" to remaining, "generation" to generation)
    ).value

    private fun countdown(sessionId: Int, remaining: Int, generation: Int) = host.call(
        "showSignCountdownOverlay",
        mapOf("sessionId" to sessionId, "remainingMilliseconds" to remaining, "generation" to generation)
    ).value

    /**
     * Every segment belongs to sessionId 3 and generation 4. The target defaults to the segment's
     * end.
     */
    private fun segment(stage: String, start: Int, end: Int, target: Int = end) = mapOf(
        "stage" to stage, "sessionId" to 3, "generation" to 4, "startPositionMs" to start,
        "endPositionMs" to end, "targetPositionMs" to target, "remainingSignCount" to 2
    )

    private fun seek(position: Int) {
        host.call("seekVideo", mapOf("position" to position))
        // Half a second lets the seek land and the overlays catch up before the test looks.
        host.advance(500)
    }

    /**
     * Depth first, starting with the view itself.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()

    /** The views that the player put over the layout's own five. */
    private fun overlays() = (5 until container.childCount).map { container.getChildAt(it) }

    /**
     * The texts of all overlay TextViews, joined without separators, so the expected strings read
     * as one run of text.
     */
    private fun overlayText() = overlays().flatMap(::descendants).filterIsInstance<TextView>().joinToString("") { it.text }

    /** What shows, told by its images: the mark has one, the dialog two, the 3-2-1 animation six beside the mark. */
    private fun shown() = when (overlays().flatMap(::descendants).count { it is ImageView }) {
        // With no added view, or no image in one, nothing counts as shown.
        0 -> "none"
        1 -> "mark"
        2 -> "sign"
        // Seven is the mark's one image plus the animation's six.
        7 -> "countdown"
        else -> "?"
    }

    @Test
    fun signOverlayCountsDownByVideoTimeAndReportsATap() {
        val sounds = mutableListOf<ShadowMediaPlayer>()
        // The raw prompt sound is registered with a 300 ms duration and no preparation delay, so
        // the shadow MediaPlayer can start it.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://com.mivanor.saas.client/${R.raw.live_sign_prompt}"),
            ShadowMediaPlayer.MediaInfo(300, 0)
        )
        // Each MediaPlayer the activity creates is collected, so the test can check that exactly
        // one was started.
        ShadowMediaPlayer.setCreateListener { _, shadow -> sounds += shadow }
        startPlaying()

        assertEquals(true, sign(1, 3000, 2, playSound = true))
        host.advance(10)
        // After 10 ms, 2990 ms remain and the seconds round up to 00:03. After another 1000 ms,
        // 1990 ms remain and the prompt shows 00:02.
        assertEquals("00:03还需签到 2 次", overlayText())
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.single().state)
        host.advance(1000)
        assertEquals("00:02还需签到 2 次", overlayText())

        // The tap target is the one plain, clickable View inside the prompt.
        descendants(overlays().single()).first { it.javaClass == View::class.java && it.isClickable }.performClick()
        assertEquals(listOf(session), host.callsToDart("fullScreenSignTapped"))
        assertEquals("none", shown())
    }

    @Test
    fun signOverlayTimesOutOnceAndHideRemovesIt() {
        startPlaying()
        sign(1, 1500, 2)
        // The 1500 ms prompt times out within 3000 ms and reports once, not again afterwards.
        host.advance(3000)
        assertEquals(listOf(session), host.callsToDart("fullScreenSignTimedOut"))
        assertEquals("none", shown())

        // A later generation opens a new prompt after the timeout, and hideSignOverlay removes it
        // at once.
        sign(1, 5000, 3)
        host.advance(10)
        assertEquals("sign", shown())
        host.call("hideSignOverlay")
        assertEquals("none", shown())
    }

    @Test
    fun snapshotGenerationsRefuseOlderCallsOutsideAPlan() {
        startPlaying()
        // Outside a plan, these calls are refused in turn: an older generation (4 after 5),
        // another session at the same generation, a countdown after the prompt at the same
        // generation, and a prompt with 0 ms remaining. A new session with a newer generation and
        // time left is accepted.
        assertEquals(true, mark(1, 9000, 5))
        assertEquals(false, mark(1, 9000, 4))
        assertEquals(false, mark(2, 9000, 5))
        assertEquals(true, sign(1, 9000, 5))
        assertEquals(false, countdown(1, 3000, 5))
        assertEquals(false, sign(2, 0, 6))
        assertEquals(true, sign(2, 9000, 6))

        // Once a plan is set at generation 1, a mark at generation 1 is accepted even though older
        // generations were refused before.
        host.call("setSignPresentationPlan", mapOf("generation" to 1, "segments" to emptyList<Any>()))
        assertEquals(true, mark(1, 9000, 1))
    }

    @Test
    fun markCountsDownThenAnimatesAndCompletesAtTheTarget() {
        startPlaying()
        mark(1, 6000, 2)
        host.advance(10)
        assertEquals("mark", shown())
        assertEquals("00:06", overlayText())

        // By 2510 ms, at most 3490 ms remain, and the mark has given way to the animation, which
        // Dart is told has started.
        host.advance(2500)
        assertEquals(listOf(session), host.callsToDart("fullScreenSignCountdownAnimationStarted"))
        assertEquals("countdown", shown())
        // After 6510 ms in all, the 6000 ms countdown is over: Dart hears it completed and the
        // overlay is gone.
        host.advance(4000)
        assertEquals(listOf(session), host.callsToDart("fullScreenSignCountdownCompleted"))
        assertEquals("none", shown())
    }

    @Test
    fun markThatFindsTheTargetPassedRequestsTheAnimation() {
        startPlaying(autoPlay = false)
        mark(1, 3000, 2)
        // The player is paused at 0, and the 3000 ms mark points to a position that the seek to
        // 5000 has already passed.
        seek(5000)
        // The user presses play on the player's controls.
        host.exoPlayer!!.play()
        host.advance(500)
        // Once play resumes past the target, Dart is asked once for the animation and nothing is
        // shown locally.
        assertEquals(1, host.callsToDart("fullScreenSignCountdownAnimationRequested").size)
        assertEquals("none", shown())
    }

    @Test
    fun countdownOverlayAnimatesAtOnceAndAPauseHidesOverlays() {
        startPlaying()
        // The countdown overlay goes straight to the animation, with no mark phase, and completes
        // within 3100 ms.
        countdown(1, 3000, 2)
        host.advance(100)
        assertEquals("countdown", shown())
        host.advance(3000)
        assertEquals(listOf(session), host.callsToDart("fullScreenSignCountdownCompleted"))
        assertEquals("none", shown())

        countdown(1, 3000, 3)
        host.call("hideSignCountdownOverlay")
        assertEquals("none", shown())

        sign(1, 9000, 4)
        host.advance(100)
        // Pausing the video removes a prompt that is showing.
        host.call("pauseVideo")
        host.advance(100)
        assertEquals("none", shown())
    }

    @Test
    fun planShowsEachSegmentWhileThePositionIsInIt() {
        startPlaying()
        // The segments arrive out of order. The later stage is not a shown stage, and the last
        // sign segment has no end.
        host.call(
            "setSignPresentationPlan",
            mapOf(
                "generation" to 4,
                "segments" to listOf(
                    segment("sign", 3000, 4000),
                    segment("mark", 1000, 2000, target = 3000),
                    segment("countdown", 2000, 3000),
                    segment("later", 4000, 6000),
                    segment("sign", 5000, 6000) - "endPositionMs",
                )
            )
        )
        host.advance(250)
        // Checks start at about 750 ms and come every 500 ms. At 750 nothing shows. 1250 and 1750
        // show the mark and 2250 and 2750 the countdown. 3250 and 3750 show the prompt. From 4250
        // to 5750 nothing shows, including inside the endless sign segment.
        val seen = (1..11).map { host.advance(500); shown() }
        assertEquals(
            listOf("none", "mark", "mark", "countdown", "countdown", "sign", "sign", "none", "none", "none", "none"),
            seen
        )
        // Only the 3000-4000 sign segment times out, once, with the plan's session and generation.
        assertEquals(listOf(mapOf("sessionId" to 3, "generation" to 4)), host.callsToDart("fullScreenSignTimedOut"))
    }

    @Test
    fun signSegmentPassedBySeekTimesOutOnceAndClearingStopsThePlan() {
        startPlaying()
        host.call(
            "setSignPresentationPlan",
            mapOf("generation" to 4, "segments" to listOf(segment("mark", 1000, 3000), segment("sign", 3000, 4000)))
        )
        // Jumping over the sign segment counts as passing it and times it out once.
        seek(5000)
        assertEquals(1, host.callsToDart("fullScreenSignTimedOut").size)
        seek(2500)
        // Playing from 2500 to about 4500 crosses the same segment again, and no second timeout is
        // sent.
        host.advance(2000)
        assertEquals(1, host.callsToDart("fullScreenSignTimedOut").size)

        seek(2500)
        assertEquals("mark", shown())
        // Clearing the plan removes the mark that is showing, and nothing comes back as play goes
        // on.
        host.call("clearSignPresentationPlan")
        host.advance(1000)
        assertEquals("none", shown())
    }

    @Test
    fun segmentsAreHalfOpenAndSecondsRoundUp() {
        startPlaying(autoPlay = false)
        host.call(
            "setSignPresentationPlan",
            mapOf("generation" to 4, "segments" to listOf(segment("mark", 1000, 3000, target = 5000), segment("sign", 3000, 4000)))
        )
        // The video is paused before each seek and played again afterwards, and advance(0) runs
        // exactly one update at the new position.
        for (position in listOf(3000, 3999, 4000)) {
            host.call("pauseVideo")
            seek(position)
            host.exoPlayer!!.play()
            host.advance(0)
            when (position) {
                // 3000 is inside the sign segment, 3999 leaves 1 ms and still shows 00:01, and
                // 4000 is past its open end.
                3000 -> assertEquals("sign", shown())
                3999 -> assertEquals("00:01还需签到 2 次", overlayText())
                else -> assertEquals("none", shown())
            }
        }
        // The segment was entered twice but times out only once.
        assertEquals(1, host.callsToDart("fullScreenSignTimedOut").size)
    }

    @Test
    fun watermarkMovesInsideTheVideoEveryThreeSeconds() {
        host.open(watermarkText = "user 1234")
        val watermark = host.player!!.findViewById<TextView>(R.id.watermarkText)
        assertEquals(View.VISIBLE, watermark.visibility)
        assertEquals("user 1234", watermark.text.toString())

        // Looks at 5800 ms and again at 8800 ms, which fall in different three-second periods.
        val spots = listOf(5800L, 3000L).map {
            host.advance(it)
            watermark.x to watermark.y
        }
        assertNotEquals(spots[0], spots[1])
        val padding = 16 * host.player!!.resources.displayMetrics.density
        for ((x, y) in spots) {
            // Each spot keeps at least 16 dp of padding inside the video container. The extra
            // pixel allows for rounding.
            assertTrue(x >= padding && x + watermark.width <= container.width - padding + 1)
            assertTrue(y >= padding && y + watermark.height <= container.height - padding + 1)
        }
    }

    @Test
    fun thirdPlayerErrorClosesThePlayer() {
        val answer = host.open(url = Uri.fromFile(File("src/test/resources/missing.mp4").absoluteFile).toString())
        // The missing file makes the player fail. 15 s is enough for three errors, after which the
        // player closes.
        host.advance(15_000)
        assertNull(host.player)
        assertEquals(mapOf("position" to 0, "completed" to false), answer.value)
        // Exactly three errors are logged, so the player gives up on the third.
        assertEquals(3, ShadowLog.getLogsForTag("VideoPlayerActivity").count { it.msg.startsWith("Player error") })
    }
}
