package com.mivanor.saas.client

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The companion's activeActivity exposes the live instance to outside callers. Most public methods
 * move their view work onto the UI thread with runOnUiThread, but parsing in
 * setSignPresentationPlan and the snapshot check in the show methods run on the calling thread.
 */
class VideoPlayerActivity : AppCompatActivity() {

    /**
     * Null before onStart and after releasePlayer, so every callback and public method reads it
     * through a null check.
     */
    private var player: ExoPlayer? = null
    private lateinit var playerView: StyledPlayerView
    private lateinit var backButton: ImageButton
    private lateinit var progressBar: ProgressBar
    private lateinit var blackOverlay: View
    private lateinit var watermarkText: TextView

    /**
     * Filled from the "url" extra; onCreate finishes at once when that extra is missing.
     */
    private var videoUrl: String = ""
    /**
     * Play intent restored after a seek, an error recovery and onResume; written by onPause,
     * seekVideo, pauseVideo and the delayed step of applyPendingSeek.
     */
    private var shouldAutoPlay: Boolean = true
    /**
     * Last trusted position: the start-up seek target for a fresh player and the reported result
     * once the player is gone.
     */
    private var resumePositionMs: Long = 0
    /**
     * Read only in onCreate, where it seeds resumePositionMs.
     */
    private var startPositionMs: Long = 0
    /**
     * Becomes true once the current player first reaches STATE_READY. Until then currentPosition
     * is not trusted, so onPause, releasePlayer and finishWithResult keep resumePositionMs
     * instead.
     */
    private var initialSeekDone = false
    /**
     * True while a seek is in flight; onResume and onPause then leave playWhenReady and
     * shouldAutoPlay alone so the seek's delayed step decides playback.
     */
    private var isSeeking = false
    /**
     * Reset to 0 for each new player; a third error, counting failed recovery seeks, ends the
     * activity.
     */
    private var errorCount = 0
    /**
     * Guards setResult and the "exiting" event so they happen once even if finishWithResult is
     * called repeatedly.
     */
    private var resultSent = false
    /**
     * Set when finishWithResult first runs; it suppresses the "paused" lifecycle event and makes
     * delayed seek steps and the native plan restart do nothing.
     */
    private var isFinishing = false

    /**
     * Target of the latest seekVideo call, kept until the player is READY and the delayed step of
     * applyPendingSeek clears it.
     */
    private var pendingSeekPositionMs: Long? = null
    private var pendingSeekAutoPlay: Boolean? = null
    /**
     * Bumped by every seekVideo call; a delayed seek step captured under an older value sees the
     * mismatch and leaves state alone.
     */
    private var seekRequestGeneration = 0L

    /**
     * The dimmed sign dialog inside videoContainer, non-null only while shown; the hand loop stops
     * when it becomes null.
     */
    private var signOverlay: FrameLayout? = null
    private var signCountdownContainer: LinearLayout? = null
    /**
     * Width of the digit row in pixels; 0 means no dialog, and updateSignCountdown then falls back
     * to dp(310).
     */
    private var signCountdownWidth = 0f
    private var signHandView: ImageView? = null
    private var signSoundPlayer: MediaPlayer? = null
    /**
     * Sign countdown anchor: remaining = initial remaining minus playback elapsed since this base
     * position, see signCountdownRemainingMs.
     */
    private var signCountdownBasePositionMs = 0L
    private var signCountdownInitialRemainingMs = 0L
    /**
     * Current hand click animation and the generation its loop belongs to; bumping the generation
     * ends any older loop.
     */
    private var signHandAnimator: AnimatorSet? = null
    private var signHandGeneration = 0L
    private var signRemainingSeconds = 0
    /**
     * Ensures the direct-mode sign countdown reports fullScreenSignTimedOut once per dialog.
     */
    private var signTimedOut = false
    /**
     * Mark or animated pre-countdown overlay, its text view and its own position anchor, mirroring
     * the sign countdown fields.
     */
    private var signPreCountdownOverlay: FrameLayout? = null
    private var signPreCountdownTextView: TextView? = null
    private var signPreRemainingSeconds = 0
    private var signPreCountdownBasePositionMs = 0L
    private var signPreCountdownInitialRemainingMs = 0L
    /**
     * True once the animated 3-2-1 countdown has been built on the pre-countdown overlay, so
     * showSignCountdownAnimationInternal builds it only once per overlay.
     */
    private var signPreAnimationShowing = false
    private var signPreAnimationGeneration = 0L
    private var signPreAnimationAnimator: ValueAnimator? = null
    /**
     * Last accepted snapshot. Generation starts at -1 so the first generation 0 is accepted; see
     * acceptSignSnapshot.
     */
    private var signSnapshotGeneration = -1
    private var signSnapshotSessionId = 0
    private var signSnapshotStage = 0
    /**
     * Native plan state: mode flag, plan generation and the segments sorted at load time.
     */
    private var nativePlanMode = false
    private var nativePlanGeneration = -1
    /**
     * Key "sessionId:generation:stage" of the segment whose overlay is on screen; null forces the
     * next render to rebuild the overlay.
     */
    private var nativePlanLastKey: String? = null
    private var nativePlanSegments: List<PresentationSegment> = emptyList()
    /**
     * Keys of sign segments already reported as timed out, so each is reported once per loaded
     * plan.
     */
    private val nativePlanFinishedKeys = mutableSetOf<String>()
    /**
     * Written from the executor thread and read on the main thread by addSignCountdownImage, hence
     * a concurrent map.
     */
    private val signCountdownBitmaps = ConcurrentHashMap<Int, Bitmap>()
    /**
     * One background thread for decoding countdown images; shut down with shutdownNow in
     * onDestroy.
     */
    private val signCountdownImageExecutor = Executors.newSingleThreadExecutor()
    private val random = Random()
    private val watermarkHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself until stopWatermarkAnimation removes it; each 2.5 s move ends before the
     * next 3 s tick.
     */
    private val watermarkRunnable = object : Runnable {
        override fun run() {
            moveWatermarkToRandomPosition()
            watermarkHandler.postDelayed(this, 3000)  // 每3秒移动一次水印
        }
    }
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Once a second, sends the position in ms narrowed to Int and the playing flag; a missing
     * player gives -1 and skips the send but keeps the loop alive.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            val currentPosition = player?.currentPosition ?: -1L
            if (currentPosition >= 0L) {
                if (!nativePlanMode) {
                    syncSignAnimationPlayback()
                }
                // In native plan mode nativePlanRunnable already syncs the animator every 16 ms,
                // so only direct mode syncs it here.
                MainActivity.channelRef?.invokeMethod("fullScreenProgress", mapOf(
                    "position" to currentPosition.toInt(),
                    "isPlaying" to (player?.isPlaying == true)
                ))
            }
            progressHandler.postDelayed(this, 1000)  // 每秒更新一次进度
        }
    }
    private val signHandler = Handler(Looper.getMainLooper())
    /**
     * Direct-mode sign countdown tick, started one second after showSignOverlay.
     */
    private val signRunnable = object : Runnable {
        override fun run() {
            val exoPlayer = player
            // While paused or without a player it polls every 250 ms without counting, so the
            // countdown follows the video rather than the clock.
            if (exoPlayer == null || !exoPlayer.isPlaying) {
                signHandler.postDelayed(this, 250)
                return
            }

            val remainingMs = signCountdownRemainingMs()
            // Rounds up to whole seconds: 1500 ms gives (1500+999)/1000 = 2, 1000 ms gives 1, and
            // 0 ms gives 0.
            signRemainingSeconds = if (remainingMs <= 0L) 0 else ((remainingMs + 999L) / 1_000L).toInt()
            if (signRemainingSeconds <= 0) {
                signRemainingSeconds = 0
                updateSignCountdown()
                // At zero the row shows 00:00, the dialog is removed and the timeout is reported
                // once; returning without a repost ends the loop.
                if (!signTimedOut) {
                    signTimedOut = true
                    hideSignOverlayInternal()
                    MainActivity.channelRef?.invokeMethod(
                        "fullScreenSignTimedOut",
                        mapOf(
                            "sessionId" to signSnapshotSessionId,
                            "generation" to signSnapshotGeneration
                        )
                    )
                }
                return
            }

            updateSignCountdown()
            signHandler.postDelayed(this, 1000)
        }
    }
    /**
     * Starts a hand loop for whatever signHandGeneration is when it runs, so a post queued before
     * a newer dialog still serves the newer one.
     */
    private val signHandRunnable = object : Runnable {
        override fun run() {
            runSignHandAnimation(signHandGeneration)
        }
    }
    /**
     * Direct-mode tick for the mark badge: it counts down in whole seconds and hands over to the
     * animated countdown when 4 or fewer seconds remain.
     */
    private val signPreCountdownRunnable = object : Runnable {
        override fun run() {
            val exoPlayer = player
            if (exoPlayer == null || !exoPlayer.isPlaying) {
                signHandler.postDelayed(this, 250)
                return
            }

            val remainingMs = signPreCountdownRemainingMs()
            signPreRemainingSeconds = if (remainingMs <= 0L) 0 else ((remainingMs + 999L) / 1_000L).toInt()
            // Reached when the target has already passed, for example after a seek forward: the
            // overlay is removed and the animation is only requested, not shown.
            if (signPreRemainingSeconds <= 0) {
                hideSignCountdownOverlayInternal()
                MainActivity.channelRef?.invokeMethod(
                    "fullScreenSignCountdownAnimationRequested",
                    null
                )
                return
            }

            updateSignPreCountdownText()
            // Example: 4200 ms remaining rounds to 5 and keeps ticking; 3900 ms rounds to 4,
            // switches to the animation and stops this loop.
            if (signPreRemainingSeconds <= 4) {
                showSignCountdownAnimationInternal()
                MainActivity.channelRef?.invokeMethod(
                    "fullScreenSignCountdownAnimationStarted",
                    mapOf(
                        "sessionId" to signSnapshotSessionId,
                        "generation" to signSnapshotGeneration
                    )
                )
                return
            }

            signHandler.postDelayed(this, 1000)
        }
    }

    /**
     * One timed stage of a native plan: stage 1 mark badge, 2 animated countdown, 3 sign dialog.
     * It is shown while the position is in [startPositionMs, endPositionMs); stages 1 and 2 count
     * down to targetPositionMs, stage 3 to endPositionMs.
     */
    data class PresentationSegment(
        val sessionId: Int,
        val generation: Int,
        val stage: Int,
        val startPositionMs: Long,
        val endPositionMs: Long,
        val targetPositionMs: Long,
        val remainingSignCount: Int,
        val playSound: Boolean
    )

    /**
     * activeActivity is set in onCreate and cleared in onDestroy only if it still points at this
     * instance, so a closing older instance cannot clear a newer one.
     */
    companion object {
        var activeActivity: VideoPlayerActivity? = null
            private set
    }

    /**
     * Sets landscape, full screen and window flags, reads the extras and shows the black cover;
     * the player itself is built later in onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activeActivity = this

        // 横屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // 全屏
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // 保持屏幕常亮和防截屏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // FLAG_SECURE makes the system treat the window as secure, so screenshots and screen
        // recordings do not show its content.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // Without a URL the activity finishes before setContentView, which is why releasePlayer
        // checks that playerView was initialized.
        videoUrl = intent.getStringExtra("url") ?: run {
            finish()
            return
        }
        // The position extra is Int milliseconds; the default 0 means the start-up seek is
        // skipped.
        startPositionMs = intent.getIntExtra("position", 0).toLong()
        resumePositionMs = startPositionMs  // 初始化resumePositionMs为传入的position
        shouldAutoPlay = intent.getBooleanExtra("autoPlay", true)

        setContentView(R.layout.activity_video_player)

        playerView = findViewById(R.id.playerView)
        backButton = findViewById(R.id.backButton)
        progressBar = findViewById(R.id.progressBar)
        blackOverlay = findViewById(R.id.blackOverlay)
        watermarkText = findViewById(R.id.watermarkText)

        // 初始隐藏视频，显示黑色遮罩
        playerView.visibility = View.INVISIBLE
        blackOverlay.visibility = View.VISIBLE

        // 设置水印文字
        val watermarkTextValue = intent.getStringExtra("watermarkText")
        if (!watermarkTextValue.isNullOrEmpty()) {
            watermarkText.text = watermarkTextValue
            watermarkText.visibility = View.VISIBLE
        }

        backButton.setOnClickListener {
            finishWithResult()
        }

        // Sent here and again on every onResume.
        MainActivity.channelRef?.invokeMethod("fullScreenReady", null)
    }

    /**
     * onStop releases the player, so each onStart builds a fresh one; initializePlayer ignores a
     * second call while a player exists.
     */
    override fun onStart() {
        super.onStart()
        initializePlayer()
    }

    /**
     * The isSeeking check lets a pending start-up or requested seek decide playback instead of
     * starting at the wrong position.
     */
    override fun onResume() {
        super.onResume()
        // Restarts the progress and watermark loops that onPause stopped.
        if (!isSeeking) {
            player?.playWhenReady = shouldAutoPlay
        }
        startProgressUpdates()
        startWatermarkAnimation()
        MainActivity.channelRef?.invokeMethod("fullScreenReady", null)
        MainActivity.channelRef?.invokeMethod(
            "fullScreenLifecycleChanged",
            mapOf("state" to "resumed")
        )
    }

    /**
     * Stops the loops, removes any sign overlay and pauses the player while saving its position
     * and intent.
     */
    override fun onPause() {
        super.onPause()
        stopProgressUpdates()
        stopWatermarkAnimation()
        hideSignOverlayInternal()
        player?.let {
            // Saves the play intent so onResume restores the same playing or paused state. A player
            // held for a seek keeps the intent it was given, and one that has not reached its start
            // position keeps the saved position.
            if (initialSeekDone) resumePositionMs = it.currentPosition
            if (!isSeeking) shouldAutoPlay = it.playWhenReady
            it.playWhenReady = false
        }
        // No "paused" event while exiting, since finishWithResult already sent "exiting".
        if (!isFinishing) {
            MainActivity.channelRef?.invokeMethod(
                "fullScreenLifecycleChanged",
                mapOf("state" to "paused")
            )
        }
    }

    /**
     * Releasing here saves the position into resumePositionMs, and the next onStart seeks back to
     * it.
     */
    override fun onStop() {
        super.onStop()
        releasePlayer()
        MainActivity.channelRef?.invokeMethod(
            "fullScreenLifecycleChanged",
            mapOf("state" to "stopped")
        )
    }

    /**
     * Tears down overlays, the decode thread, cached bitmaps, the prompt sound and the player;
     * clearing activeActivity first stops outside calls reaching this instance.
     */
    override fun onDestroy() {
        if (activeActivity === this) {
            activeActivity = null
        }
        hideSignOverlayInternal()
        // shutdownNow interrupts a running preload; the bitmaps are only dropped from the map, not
        // recycled.
        signCountdownImageExecutor.shutdownNow()
        signCountdownBitmaps.clear()
        releaseSignPromptSound()
        releasePlayer()
        super.onDestroy()
    }

    override fun onBackPressed() {
        finishWithResult()
    }

    /**
     * A new player stays paused until the READY handler or applyPendingSeek sets playWhenReady.
     */
    private fun initializePlayer() {
        // Called on every onStart, and the guard keeps an existing player. After onStop releases
        // it, a fresh player re-seeks because the flags below are reset. isSeeking holds it until
        // the start-up seek lands, so onResume does not start playback at 0.
        if (player != null) return

        initialSeekDone = false
        isSeeking = true
        errorCount = 0

        val mediaItem = MediaItem.fromUri(videoUrl)

        // prepare starts loading; the listener's STATE_READY branch then performs the start-up
        // seek and reveals the video.
        player = ExoPlayer.Builder(this)
            .build()
            .also { exoPlayer ->
                playerView.player = exoPlayer
                exoPlayer.setMediaItem(mediaItem)
                exoPlayer.playWhenReady = false  // 初始不自动播放，seek后再播放
                exoPlayer.addListener(playerListener)
                exoPlayer.prepare()
            }
    }

    /**
     * Saves the position only after the start-up seek, so a player released while still loading
     * keeps the original resume position.
     */
    private fun releasePlayer() {
        stopProgressUpdates()
        player?.let { exoPlayer ->
            if (initialSeekDone) resumePositionMs = exoPlayer.currentPosition
            // The listener is removed before release so no state callbacks arrive for a player
            // that is no longer current.
            exoPlayer.removeListener(playerListener)
            exoPlayer.release()
        }
        if (::playerView.isInitialized) playerView.player = null
        player = null
    }

    private val playerListener = object : Player.Listener {
        // Retries recovery up to two times: it re-prepares, seeks back after 500 ms when the
        // position was past 0, and restores shouldAutoPlay 200 ms later. An error at position 0
        // re-prepares and applies the intent at once.
        override fun onPlayerError(error: PlaybackException) {
            errorCount++
            Log.e("VideoPlayerActivity", "Player error (count: $errorCount): ${error.message}", error)

            // 超过3次错误，关闭Activity
            if (errorCount >= 3) {
                Log.e("VideoPlayerActivity", "Too many errors, closing Activity")
                finishWithResult()
                return
            }

            // 尝试恢复播放
            player?.let { exoPlayer ->
                try {
                    // Read before prepare so the retry returns to where playback failed.
                    val lastPosition = exoPlayer.currentPosition
                    exoPlayer.prepare()
                    if (lastPosition > 0) {
                        progressHandler.postDelayed({
                            try {
                                // isSeeking spans the 200 ms wait so onPause and onResume do not
                                // overwrite the intent mid-recovery.
                                isSeeking = true
                                exoPlayer.seekTo(lastPosition)
                                progressHandler.postDelayed({
                                    isSeeking = false
                                    exoPlayer.playWhenReady = shouldAutoPlay
                                }, 200)
                            } catch (e: Exception) {
                                isSeeking = false
                                Log.e("VideoPlayerActivity", "Seek failed after error recovery", e)
                                // A seek that throws counts as another error toward the limit of
                                // three.
                                errorCount++
                                if (errorCount >= 3) {
                                    finishWithResult()
                                }
                            }
                        }, 500)
                    } else {
                        exoPlayer.playWhenReady = shouldAutoPlay
                    }
                } catch (e: Exception) {
                    Log.e("VideoPlayerActivity", "Failed to recover from error", e)
                    finishWithResult()
                }
            } ?: run {
                finishWithResult()
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // Fires on rebuffering mid-playback too, covering the video until the next READY.
                Player.STATE_BUFFERING -> {
                    progressBar.visibility = View.VISIBLE
                    blackOverlay.visibility = View.VISIBLE
                    playerView.visibility = View.INVISIBLE
                }
                Player.STATE_READY -> {
                    // Restarts the plan tick immediately on READY while playing instead of waiting
                    // up to 200 ms.
                    if (nativePlanMode) {
                        val currentPlayer = player
                        if (currentPlayer != null && currentPlayer.isPlaying) {
                            progressHandler.removeCallbacks(nativePlanRunnable)
                            progressHandler.post(nativePlanRunnable)
                        }
                    }
                    val currentPlayer = player
                    // A seek requested through seekVideo wins over the start-up seek. Marking
                    // initialSeekDone skips the start-up seek, and seekVideo has already set
                    // resumePositionMs to the same target.
                    if (pendingSeekPositionMs != null && currentPlayer != null) {
                        initialSeekDone = true
                        applyPendingSeek(currentPlayer)
                        progressBar.visibility = View.GONE
                        blackOverlay.visibility = View.GONE
                        playerView.visibility = View.VISIBLE
                        return
                    }
                    // Runs once per player: after 200 ms it seeks to resumePositionMs, and 100 ms
                    // later it applies the intent and uncovers the video.
                    if (!initialSeekDone) {
                        initialSeekDone = true
                        if (resumePositionMs > 0) {
                            // Copied now so a later change to resumePositionMs does not move this
                            // seek.
                            val seekPos = resumePositionMs

                            // 延迟执行seek
                            progressHandler.postDelayed({
                                player?.let { exoPlayer ->
                                    try {
                                        isSeeking = true
                                        exoPlayer.seekTo(seekPos)

                                        // seek后延迟移除占位
                                        progressHandler.postDelayed({
                                            isSeeking = false

                                            // seek完成后根据shouldAutoPlay决定播放状态
                                            exoPlayer.playWhenReady = shouldAutoPlay
                                            progressBar.visibility = View.GONE
                                            blackOverlay.visibility = View.GONE
                                            playerView.visibility = View.VISIBLE
                                        }, 100)
                                    } catch (e: Exception) {
                                        isSeeking = false
                                        exoPlayer.playWhenReady = shouldAutoPlay
                                        progressBar.visibility = View.GONE
                                        blackOverlay.visibility = View.GONE
                                        playerView.visibility = View.VISIBLE
                                    }
                                }
                            }, 200)
                        } else {
                            // 没有需要seek的位置，直接显示并设置播放状态
                            isSeeking = false
                            player?.playWhenReady = shouldAutoPlay
                            progressBar.visibility = View.GONE
                            blackOverlay.visibility = View.GONE
                            playerView.visibility = View.VISIBLE
                        }
                    } else {
                        // Later READY states, for example after rebuffering, only uncover the
                        // video.
                        progressBar.visibility = View.GONE
                        blackOverlay.visibility = View.GONE
                        playerView.visibility = View.VISIBLE
                    }
                }
                // The end of the video finishes with completed = true and the saved position.
                Player.STATE_ENDED -> {
                    // 播放完成，关闭Activity
                    finishWithResult(completed = true)
                }
            }
        }

        // In plan mode a start of playback restarts the tick and resumes a paused countdown
        // animator. In either mode a stop of playback stops plan ticks and removes all sign
        // overlays.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (nativePlanMode && isPlaying && !isFinishing) {
                progressHandler.removeCallbacks(nativePlanRunnable)
                progressHandler.post(nativePlanRunnable)
                val animator = signPreAnimationAnimator
                if (animator?.isStarted == true && animator.isPaused) {
                    animator.resume()
                }
                return
            }

            // Clearing nativePlanLastKey makes the next render rebuild the overlay for the current
            // segment.
            if (!isPlaying) {
                progressHandler.removeCallbacks(nativePlanRunnable)
                signPreAnimationAnimator?.let { animator ->
                    if (animator.isRunning) {
                        animator.pause()
                    }
                }
                hideSignOverlayInternal()
                hideSignCountdownOverlayInternal()
                nativePlanLastKey = null
            }
        }
    }

    /**
     * Overlays are removed on every call, while the result and the "exiting" event are sent only
     * once; finish is called each time.
     */
    private fun finishWithResult(completed: Boolean = false) {
        hideSignOverlayInternal()
        // The result carries the position in ms and the completed flag; the caller gets RESULT_OK
        // even when errors ended playback.
        if (!resultSent) {
            isFinishing = true
            MainActivity.channelRef?.invokeMethod(
                "fullScreenLifecycleChanged",
                mapOf("state" to "exiting")
            )
            // Falls back to the saved position after the player has been released or before it
            // reached the start position. Milliseconds are clamped at 0 and narrowed to Int.
            val currentPosition = player?.takeIf { initialSeekDone }?.currentPosition ?: resumePositionMs
            val intent = Intent().apply {
                putExtra("position", currentPosition.coerceAtLeast(0L).toInt())
                putExtra("completed", completed)
            }
            setResult(Activity.RESULT_OK, intent)
            resultSent = true
        }
        finish()
    }

    /**
     * Callable from any thread; the finish happens on the UI thread.
     */
    fun closeFromFlutter() {
        runOnUiThread {
            finishWithResult()
        }
    }

    /**
     * Records the latest requested position and applies it at once when the player is READY,
     * otherwise the READY handler applies it. Negative targets clamp to 0.
     */
    fun seekVideo(positionMs: Long) {
        runOnUiThread {
            val targetMs = positionMs.coerceAtLeast(0L)
            val currentPlayer = player
            // Keeps the current play/pause intent, so a seek never starts or stops playback by
            // itself. A player held for a seek has the intent in shouldAutoPlay.
            val targetShouldAutoPlay = currentPlayer?.takeIf { !isSeeking }?.playWhenReady ?: shouldAutoPlay
            // resumePositionMs also takes the target so a player rebuilt in onStart, or a result
            // sent before the seek lands, uses the requested position.
            shouldAutoPlay = targetShouldAutoPlay
            resumePositionMs = targetMs
            pendingSeekPositionMs = targetMs
            pendingSeekAutoPlay = targetShouldAutoPlay
            seekRequestGeneration += 1L

            // A player still buffering keeps the request pending; the READY handler picks it up.
            if (currentPlayer != null && currentPlayer.playbackState == Player.STATE_READY) {
                applyPendingSeek(currentPlayer)
            }
        }
    }

    /**
     * Seeks now and, 100 ms later, commits the intent and clears the request, but only if the
     * activity is not finishing, the player is unchanged and no newer seek arrived.
     */
    private fun applyPendingSeek(exoPlayer: ExoPlayer) {
        val targetMs = pendingSeekPositionMs ?: return
        val targetShouldAutoPlay = pendingSeekAutoPlay ?: shouldAutoPlay
        val generation = seekRequestGeneration
        isSeeking = true
        exoPlayer.seekTo(targetMs)
        progressHandler.postDelayed({
            // Example: seekVideo(10000) then seekVideo(20000) within 100 ms; the first delayed
            // step sees generation 1 against 2 and does nothing, and only the second clears the
            // request.
            if (!isFinishing && player === exoPlayer && generation == seekRequestGeneration) {
                isSeeking = false
                shouldAutoPlay = targetShouldAutoPlay
                exoPlayer.playWhenReady = targetShouldAutoPlay
                pendingSeekPositionMs = null
                pendingSeekAutoPlay = null
            }
        }, 100)
    }

    /**
     * Clearing shouldAutoPlay keeps later seeks and onResume from restarting playback.
     */
    fun pauseVideo() {
        runOnUiThread {
            shouldAutoPlay = false
            player?.playWhenReady = false
        }
    }

    /**
     * Removing before posting keeps repeated starts from running parallel loops.
     */
    private fun startProgressUpdates() {
        progressHandler.removeCallbacks(progressRunnable)
        progressHandler.post(progressRunnable)
        if (nativePlanMode) {
            progressHandler.removeCallbacks(nativePlanRunnable)
            progressHandler.post(nativePlanRunnable)
        }
    }

    private fun stopProgressUpdates() {
        progressHandler.removeCallbacks(progressRunnable)
        progressHandler.removeCallbacks(nativePlanRunnable)
    }

    /**
     * Parses the plan on the calling thread. Entries that are not maps, have an unknown stage or
     * lack any of the five numeric fields are dropped; remainingSignCount defaults to 1 and
     * playSound to false. Returns true even when no segment survives.
     */
    fun setSignPresentationPlan(generation: Int, rawSegments: List<*>): Boolean {
        // Number accepts both Int and Long values for the numeric fields.
        val segments = rawSegments.mapNotNull { item ->
            val map = item as? Map<*, *> ?: return@mapNotNull null
            val stage = when (map["stage"] as? String) {
                "mark" -> 1
                "countdown" -> 2
                "sign" -> 3
                else -> return@mapNotNull null
            }
            PresentationSegment(
                sessionId = (map["sessionId"] as? Number)?.toInt() ?: return@mapNotNull null,
                generation = (map["generation"] as? Number)?.toInt() ?: return@mapNotNull null,
                stage = stage,
                startPositionMs = (map["startPositionMs"] as? Number)?.toLong() ?: return@mapNotNull null,
                endPositionMs = (map["endPositionMs"] as? Number)?.toLong() ?: return@mapNotNull null,
                targetPositionMs = (map["targetPositionMs"] as? Number)?.toLong() ?: return@mapNotNull null,
                remainingSignCount = (map["remainingSignCount"] as? Number)?.toInt() ?: 1,
                playSound = map["playSound"] as? Boolean ?: false
            )
        }.sortedWith(PresentationSegmentThenByComparator(PresentationSegmentStartComparator()))

        // Loading a plan switches to native mode, forgets finished keys and removes any overlay;
        // the tick starts only if the video is playing, otherwise onIsPlayingChanged starts it.
        runOnUiThread {
            nativePlanMode = true
            nativePlanGeneration = generation
            nativePlanSegments = segments
            nativePlanLastKey = null
            nativePlanFinishedKeys.clear()
            hideSignOverlayInternal()
            hideSignCountdownOverlayInternal()
            if (player?.isPlaying == true) {
                progressHandler.removeCallbacks(nativePlanRunnable)
                progressHandler.post(nativePlanRunnable)
            }
        }
        // The result reflects only that the call was made; state is applied asynchronously on the
        // UI thread.
        return true
    }

    /**
     * Returns to direct mode; generation -1 marks that no plan is loaded.
     */
    fun clearSignPresentationPlan() {
        runOnUiThread {
            nativePlanMode = false
            nativePlanGeneration = -1
            nativePlanSegments = emptyList()
            nativePlanLastKey = null
            nativePlanFinishedKeys.clear()
            progressHandler.removeCallbacks(nativePlanRunnable)
            hideSignOverlayInternal()
            hideSignCountdownOverlayInternal()
        }
    }

    /**
     * One plan tick: it reports an expired sign, finds the segment under the position, rebuilds
     * the overlay when the segment changes, then refreshes that stage's countdown. Example: stage
     * 2 from 10000 to 14000 with target 14000 at position 11500 shows the countdown with 2500 ms
     * left and sets signPreRemainingSeconds to (2500+999)/1000 = 3.
     */
    private fun renderNativePresentationPlan() {
        if (!nativePlanMode) return
        val exoPlayer = player ?: return
        val currentPosition = exoPlayer.currentPosition
        // A paused player shows no plan overlay; clearing the key forces a rebuild on resume.
        if (!exoPlayer.isPlaying) {
            hideSignOverlayInternal()
            hideSignCountdownOverlayInternal()
            nativePlanLastKey = null
            return
        }

        // Catches a sign segment skipped over, for example by a seek, and reports its timeout
        // once; at most one is reported per tick.
        val expiredSign = nativePlanSegments.firstOrNull { segment ->
            segment.stage == 3 &&
                currentPosition >= segment.endPositionMs &&
                "${segment.sessionId}:${segment.generation}:3" !in nativePlanFinishedKeys
        }
        if (expiredSign != null) {
            val expiredKey = "${expiredSign.sessionId}:${expiredSign.generation}:3"
            nativePlanFinishedKeys.add(expiredKey)
            MainActivity.channelRef?.invokeMethod(
                "fullScreenSignTimedOut",
                mapOf("sessionId" to expiredSign.sessionId, "generation" to expiredSign.generation)
            )
        }

        // The first containing segment in sorted order wins when segments overlap.
        val segment = nativePlanSegments.firstOrNull { candidate ->
            currentPosition in candidate.startPositionMs until candidate.endPositionMs
        }
        if (segment == null) {
            hideSignOverlayInternal()
            hideSignCountdownOverlayInternal()
            nativePlanLastKey = null
            return
        }

        // remainingMs counts to the segment end and is used by the sign stage only.
        val key = "${segment.sessionId}:${segment.generation}:${segment.stage}"
        val remainingMs = (segment.endPositionMs - currentPosition).coerceAtLeast(0L)
        // The show methods run their UI block immediately here because this is the UI thread, and
        // acceptSignSnapshot always accepts in plan mode.
        if (nativePlanLastKey != key) {
            hideSignOverlayInternal()
            hideSignCountdownOverlayInternal()
            nativePlanLastKey = key
            when (segment.stage) {
                1 -> showSignCountdownMarkOverlay(
                    segment.sessionId,
                    (segment.targetPositionMs - currentPosition).coerceAtLeast(0),
                    segment.generation
                )
                2 -> showSignCountdownOverlay(
                    segment.sessionId,
                    (segment.targetPositionMs - currentPosition).coerceAtLeast(0),
                    segment.generation
                )
                3 -> showSignOverlay(
                    segment.sessionId,
                    remainingMs,
                    segment.generation,
                    segment.remainingSignCount,
                    segment.playSound
                )
            }
        }

        // Per-tick refresh of the current stage's displayed seconds.
        when (segment.stage) {
            1 -> {
                // If a sign dialog is still up while a mark segment is current, it is replaced by
                // the mark badge.
                if (signOverlay != null) {
                    hideSignOverlayInternal()
                    showSignCountdownMarkOverlay(
                        segment.sessionId,
                        (segment.targetPositionMs - currentPosition).coerceAtLeast(0),
                        segment.generation
                    )
                }
                // Rounds up to whole seconds: 2001 ms before the target shows 3, and a passed
                // target shows 0.
                signPreRemainingSeconds = (
                    (segment.targetPositionMs - currentPosition + 999L) / 1000L
                ).toInt().coerceAtLeast(0)
                updateSignPreCountdownText()
            }
            2 -> {
                if (signOverlay != null) {
                    hideSignOverlayInternal()
                    showSignCountdownOverlay(
                        segment.sessionId,
                        (segment.targetPositionMs - currentPosition).coerceAtLeast(0),
                        segment.generation
                    )
                }
                signPreRemainingSeconds = (
                    (segment.targetPositionMs - currentPosition + 999L) / 1000L
                ).toInt().coerceAtLeast(0)
                updateSignPreCountdownText()
                // Aligns the countdown animator with the playback position on each 16 ms tick.
                syncSignAnimationPlayback()
            }
            3 -> {
                if (signPreCountdownOverlay != null) {
                    hideSignCountdownOverlayInternal()
                }
                // Example: 1200 ms before the end gives (1200+999)/1000 = 2 seconds.
                signRemainingSeconds = ((remainingMs + 999L) / 1000L).toInt()
                updateSignCountdown()
                if (remainingMs <= 0L && nativePlanFinishedKeys.add(key)) {
                    hideSignOverlayInternal()
                    MainActivity.channelRef?.invokeMethod(
                        "fullScreenSignTimedOut",
                        mapOf("sessionId" to segment.sessionId, "generation" to segment.generation)
                    )
                }
            }
        }
    }

    /**
     * Re-finds the active segment after rendering to choose the next delay: 16 ms during a
     * countdown stage, 200 ms otherwise. The loop ends once plan mode is cleared.
     */
    private val nativePlanRunnable = object : Runnable {
        override fun run() {
            renderNativePresentationPlan()
            if (nativePlanMode) {
                val currentPosition = player?.currentPosition ?: -1L
                val activeSegment = nativePlanSegments.firstOrNull { segment ->
                    currentPosition in segment.startPositionMs until segment.endPositionMs
                }
                // A position of -1 without a player matches no segment and gives the 200 ms
                // interval.
                val interval = if (activeSegment?.stage == 2) 16L else 200L
                progressHandler.postDelayed(this, interval)
            }
        }
    }

    /**
     * Nothing runs when no watermark text was supplied, since onCreate leaves the view hidden.
     */
    private fun startWatermarkAnimation() {
        if (watermarkText.visibility != View.VISIBLE) return
        watermarkHandler.removeCallbacks(watermarkRunnable)
        watermarkHandler.post(watermarkRunnable)
    }

    private fun stopWatermarkAnimation() {
        watermarkHandler.removeCallbacks(watermarkRunnable)
    }

    /**
     * Plan mode always accepts. Otherwise older generations are rejected, and within the same
     * generation only the same session at the same or a later stage is accepted. Example with
     * snapshot generation 5, session 2, stage 2: (5,2,1) rejected, (5,2,3) accepted, (5,3,3)
     * rejected, any generation 6 accepted.
     */
    private fun acceptSignSnapshot(sessionId: Int, generation: Int, stage: Int): Boolean {
        if (nativePlanMode) {
            signSnapshotSessionId = sessionId
            signSnapshotGeneration = generation
            signSnapshotStage = stage
            return true
        }
        // Accepted snapshots replace the stored one, so the stored stage only grows within a
        // generation.
        if (generation < signSnapshotGeneration) return false
        if (generation == signSnapshotGeneration) {
            if (sessionId != signSnapshotSessionId || stage < signSnapshotStage) {
                return false
            }
        }
        signSnapshotSessionId = sessionId
        signSnapshotGeneration = generation
        signSnapshotStage = stage
        return true
    }

    /**
     * Rejects a non-positive time or a stale snapshot before posting; true means accepted, while
     * the dialog itself is built afterwards on the UI thread. Any previous dialog, pre-countdown
     * and hand loop are removed first.
     */
    fun showSignOverlay(
        sessionId: Int,
        remainingMilliseconds: Long,
        generation: Int,
        remainingSignCount: Int,
        playSound: Boolean = false
    ): Boolean {
        // Checked before acceptSignSnapshot, so a rejected zero-time call does not move the stored
        // snapshot.
        if (remainingMilliseconds <= 0L) return false
        if (!acceptSignSnapshot(sessionId, generation, 3)) return false

        runOnUiThread {
            hideSignOverlayInternal()

            // The displayed seconds round up; the real countdown runs from the base position and
            // initial milliseconds set next.
            signRemainingSeconds = ((remainingMilliseconds + 999L) / 1_000L).toInt()
            signCountdownBasePositionMs = player?.currentPosition ?: 0L
            signCountdownInitialRemainingMs = remainingMilliseconds
            signTimedOut = false
            if (playSound) {
                playSignPromptSound()
            }

            val videoContainer = findViewById<FrameLayout>(R.id.videoContainer)
            // Clipping is turned off along the chain because the canvas is larger than the prompt
            // and may reach past its parents.
            videoContainer.clipChildren = false
            videoContainer.clipToPadding = false

            val overlay = FrameLayout(this).apply {
                setBackgroundColor(0x66000000)
                isClickable = true
                clipChildren = false
                clipToPadding = false
            }

            // 提示框按 870x945 的设计尺寸等比缩放
            val screenWidth = resources.displayMetrics.widthPixels.toFloat()
            val screenHeight = resources.displayMetrics.heightPixels.toFloat()
            // Prompt width is the smallest of 58% of screen width, dp(348) and the width fitting
            // 84% of screen height at 870:945. Example for a 2400x1080 px screen at density 3:
            // 1392, 1044 and 835.2, so 835.2 px, scale 0.96 and height 907.2 px.
            val promptWidth = minOf(screenWidth * 0.58f, minOf(dp(348f), screenHeight * 0.84f * 870f / 945f))
            val scale = promptWidth / 870f
            val promptHeight = 945f * scale
            val canvasWidth = 1563f * scale
            val canvasHeight = 1641f * scale
            val canvas = FrameLayout(this).apply {
                clipChildren = false
                clipToPadding = false
                // The canvas is centered, and these offsets put its design point (768, 793.5) at
                // the overlay center: that point sits at 768*scale in the canvas and ends at left
                // + canvasWidth/2.
                translationX = canvasWidth / 2f - 768f * scale
                translationY = canvasHeight / 2f - 793.5f * scale
            }
            overlay.addView(
                canvas,
                FrameLayout.LayoutParams(canvasWidth.toInt(), canvasHeight.toInt(), Gravity.CENTER)
            )

            val background = ImageView(this).apply {
                setImageResource(R.drawable.live_sign_dialog_landscape)
                scaleType = ImageView.ScaleType.FIT_XY
            }
            canvas.addView(
                background,
                FrameLayout.LayoutParams(
                    canvasWidth.toInt(),
                    canvasHeight.toInt()
                )
            )

            // Digit row 92% of the prompt wide; updateSignCountdown fills it and sizes its boxes
            // from signCountdownWidth.
            val countdown = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
            }
            signCountdownContainer = countdown
            signCountdownWidth = promptWidth * 0.92f
            canvas.addView(
                countdown,
                FrameLayout.LayoutParams(
                    signCountdownWidth.toInt(),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = (367.8f * scale).toInt()
                    topMargin = (727.35f * scale).toInt()
                }
            )
            updateSignCountdown()

            val title = TextView(this).apply {
                // The remaining count is highlighted orange, 1.55 times larger and bold; indexOf
                // takes its first occurrence in the message.
                val raw = "还需签到 ${remainingSignCount} 次"
                val spannable = SpannableString(raw)
                val count = remainingSignCount.toString()
                val countIndex = raw.indexOf(count)
                val countEndIndex = countIndex + count.length
                // The digits always occur in the text, so this check only guards the span ranges.
                if (countIndex >= 0) {
                    spannable.setSpan(
                        ForegroundColorSpan(Color.rgb(255, 90, 0)),
                        countIndex,
                        countEndIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannable.setSpan(
                        RelativeSizeSpan(1.55f),
                        countIndex,
                        countEndIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannable.setSpan(
                        StyleSpan(Typeface.BOLD),
                        countIndex,
                        countEndIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                text = spannable
                setTextColor(Color.rgb(162, 73, 0))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, promptWidth * 0.06f)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
            }
            canvas.addView(
                title,
                FrameLayout.LayoutParams(
                    promptWidth.toInt(),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP
                ).apply {
                    leftMargin = (333f * scale).toInt()
                    topMargin = (968.325f * scale).toInt()
                }
            )

            // Invisible tap target over the dialog's button; a tap removes the dialog and reports
            // the session and generation captured when it was shown.
            val confirm = View(this).apply {
                isClickable = true
                setOnClickListener {
                    hideSignOverlayInternal()
                    MainActivity.channelRef?.invokeMethod(
                        "fullScreenSignTapped",
                        mapOf("sessionId" to sessionId, "generation" to generation)
                    )
                }
            }
            canvas.addView(
                confirm,
                FrameLayout.LayoutParams(
                    (promptWidth * 0.89f).toInt(),
                    (promptHeight * 0.15f).toInt()
                ).apply {
                    leftMargin = (380.85f * scale).toInt()
                    topMargin = (1062.825f * scale).toInt()
                }
            )

            // The pivot sets the point the click animation scales and rotates around.
            val hand = ImageView(this).apply {
                setImageResource(R.drawable.live_sign_hand)
                scaleType = ImageView.ScaleType.FIT_CENTER
                pivotX = dp(12f)
                pivotY = dp(18f)
            }
            signHandView = hand
            // Hand width is the smaller of dp(120) and the prompt fraction; its height is 324/360
            // of the width.
            val handSize = minOf(dp(120f), promptWidth * 0.3448276f).toInt()
            canvas.addView(
                hand,
                FrameLayout.LayoutParams(handSize, (handSize * 324f / 360f).toInt()).apply {
                    leftMargin = (1024.65f * scale).toInt()
                    topMargin = (1091.175f * scale).toInt()
                }
            )

            signOverlay = overlay
            // Bumping the generation before posting ends any hand loop from an earlier dialog.
            signHandGeneration += 1L
            videoContainer.addView(
                overlay,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )

            // Direct mode counts down itself; in plan mode renderNativePresentationPlan updates
            // the digits instead.
            if (!nativePlanMode) {
                signHandler.postDelayed(signRunnable, 1_000)
            }
            signHandler.post(signHandRunnable)
        }
        return true
    }

    /**
     * Shows the animated 3-2-1 countdown at once on a fresh overlay. Displayed seconds clamp to
     * 1..4: 6500 ms gives 7, shown as 4.
     */
    fun showSignCountdownOverlay(sessionId: Int, remainingMilliseconds: Long, generation: Int): Boolean {
        if (remainingMilliseconds <= 0L) return false
        // Decoding starts before the snapshot check, so it also runs for rejected calls; cached
        // images serve later overlays.
        preloadSignCountdownImages()
        if (!acceptSignSnapshot(sessionId, generation, 2)) return false

        runOnUiThread {
            hideSignCountdownOverlayInternal()

            // Only the clamped seconds are limited to 4; the animation itself clamps its remaining
            // time to 4000 ms separately.
            signPreRemainingSeconds = ((remainingMilliseconds + 999L) / 1_000L).toInt().coerceIn(1, 4)
            signPreCountdownBasePositionMs = player?.currentPosition ?: 0L
            signPreCountdownInitialRemainingMs = remainingMilliseconds
            signPreAnimationShowing = false

            val videoContainer = findViewById<FrameLayout>(R.id.videoContainer)
            val overlay = FrameLayout(this).apply {
                setBackgroundColor(0x00000000)
                isClickable = false
            }
            signPreCountdownOverlay = overlay
            videoContainer.addView(
                overlay,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )

            showSignCountdownAnimationInternal()
        }
        return true
    }

    /**
     * Shows only the mm:ss badge beside the back button; in direct mode signPreCountdownRunnable
     * ticks it and starts the animation at 4 seconds.
     */
    fun showSignCountdownMarkOverlay(sessionId: Int, remainingMilliseconds: Long, generation: Int): Boolean {
        if (remainingMilliseconds <= 0L) return false
        if (!acceptSignSnapshot(sessionId, generation, 1)) return false

        runOnUiThread {
            hideSignCountdownOverlayInternal()

            signPreRemainingSeconds = ((remainingMilliseconds + 999L) / 1_000L).toInt()
            signPreCountdownBasePositionMs = player?.currentPosition ?: 0L
            signPreCountdownInitialRemainingMs = remainingMilliseconds
            signPreAnimationShowing = false

            val videoContainer = findViewById<FrameLayout>(R.id.videoContainer)
            val overlay = FrameLayout(this).apply {
                setBackgroundColor(0x00000000)
                isClickable = false
                // The badge also sets signPreCountdownTextView, which refreshSignPreCountdownTime
                // writes to.
                addSignCountdownMark(this)
            }
            signPreCountdownOverlay = overlay
            videoContainer.addView(
                overlay,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )

            // In plan mode renderNativePresentationPlan refreshes the badge instead.
            if (!nativePlanMode) {
                signHandler.post(signPreCountdownRunnable)
            }
        }
        return true
    }

    fun hideSignCountdownOverlay() {
        runOnUiThread {
            hideSignCountdownOverlayInternal()
        }
    }

    /**
     * Finds the badge text by tag; nothing happens when no overlay is present.
     */
    private fun updateSignPreCountdownText() {
        signPreCountdownOverlay?.findViewWithTag<TextView>("signPreCountdownText")?.text =
            formatSignPreCountdown()
    }

    /**
     * Example: 125 seconds gives "02:05"; minutes clamp to 99, so larger values show 99.
     */
    private fun formatSignPreCountdown(): String {
        val minutes = (signPreRemainingSeconds / 60).coerceIn(0, 99)
        val seconds = (signPreRemainingSeconds % 60).coerceIn(0, 59)
        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * Builds the 3-2-1 animation on the existing pre-countdown overlay, once per overlay. The flag
     * is set and the generation bumped first, so timers from earlier builds no longer match.
     */
    private fun showSignCountdownAnimationInternal() {
        if (signPreAnimationShowing) return
        signPreAnimationShowing = true
        signPreAnimationGeneration += 1L
        val generation = signPreAnimationGeneration
        signHandler.removeCallbacks(signPreCountdownRunnable)

        // Without an overlay nothing is built, but the flag stays set until
        // hideSignCountdownOverlayInternal resets it.
        val overlay = signPreCountdownOverlay ?: return
        overlay.setBackgroundColor(0x66000000)
        overlay.removeAllViews()

        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        // Landscape allows 58% of width and 94% of height with a 1.15 boost. Example for 2400x1080
        // px at density 3: width limit min(1293.75, 1392)/375 = 3.45, height limit min(1552.5,
        // 1015.2)/450 = 2.256, so scale 2.256.
        val isLandscape = screenWidth > screenHeight
        val maxWidthRatio = if (isLandscape) 0.58f else 0.86f
        val maxHeightRatio = if (isLandscape) 0.94f else 0.72f
        val sizeBoost = if (isLandscape) 1.15f else 1f
        // 按 375x450 的设计尺寸缩放
        val scale = minOf(
            minOf(dp(sizeBoost * 375f), screenWidth * maxWidthRatio) / 375f,
            minOf(dp(sizeBoost * 450f), screenHeight * maxHeightRatio) / 450f
        )

        val canvas = FrameLayout(this).apply {
            clipChildren = true
            clipToPadding = true
        }
        overlay.addView(
            canvas,
            FrameLayout.LayoutParams(
                (375f * scale).toInt(),
                (450f * scale).toInt(),
                Gravity.CENTER
            )
        )
        // removeAllViews also removed any earlier badge, so it is added again on the overlay,
        // outside the clipped canvas.
        addSignCountdownMark(overlay)

        val bg = addSignCountdownImage(canvas, R.drawable.live_sign_countdown_bg, 0f, 44.333f, 375f, 405.667f, scale)
        val start = addSignCountdownImage(canvas, R.drawable.live_sign_countdown_start, 59f, 7f, 257f, 54.667f, scale)
        // A second copy of the start image, tinted white, serves as the moving shine strip; it
        // starts invisible.
        val shine = addSignCountdownImage(canvas, R.drawable.live_sign_countdown_start, 59f, 7f, 257f, 54.667f, scale).apply {
            alpha = 0f
            setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }
        val three = addSignCountdownImage(canvas, R.drawable.live_sign_countdown_3, 125f, 180f, 125f, 154f, scale)
        val two = addSignCountdownImage(canvas, R.drawable.live_sign_countdown_2, 124.667f, 180f, 125.667f, 151.667f, scale)
        val one = addSignCountdownImage(canvas, R.drawable.live_sign_countdown_1, 143.5f, 180f, 88f, 151.667f, scale)
        // Captured now for the direct-mode completion timer; clamping keeps the delay between 1 ms
        // and 4 s.
        val animationRemainingMs = signPreCountdownRemainingMs().coerceIn(1L, 4_000L)

        val shineWidth = (257f * scale).toInt()
        val shineHeight = (54.667f * scale).toInt()

        // Width of the shine strip that sweeps across the start image.
        val shineStripWidth = (54f * scale).toInt()

        // Waits for the next frame and drops out if the overlay was hidden or rebuilt in the
        // meantime.
        canvas.post {
            if (!signPreAnimationShowing || signPreCountdownOverlay !== overlay || signPreAnimationGeneration != generation) return@post
            val finalRemainingMs = signPreCountdownRemainingMs().coerceIn(1L, 4_000L)
            // The animation covers a 4-second window: 2500 ms remaining gives initial progress 1 -
            // 2500/4000 = 0.375 and a 2500 ms duration.
            val initialProgress = 1f - finalRemainingMs / 4_000f
            applySignCountdownFrame(
                initialProgress,
                bg,
                start,
                shine,
                three,
                two,
                one,
                shineWidth,
                shineHeight,
                shineStripWidth
            )
            signPreRemainingSeconds = ((finalRemainingMs + 999L) / 1_000L).toInt().coerceIn(1, 4)
            updateSignPreCountdownText()

            // Linear timing keeps progress proportional to elapsed time, matching the
            // position-based countdown.
            signPreAnimationAnimator = ValueAnimator.ofFloat(initialProgress, 1f).apply {
                duration = finalRemainingMs
                interpolator = LinearInterpolator()
                addUpdateListener { animator ->
                    val progress = animator.animatedValue as Float
                    applySignCountdownFrame(
                        progress,
                        bg,
                        start,
                        shine,
                        three,
                        two,
                        one,
                        shineWidth,
                        shineHeight,
                        shineStripWidth
                    )
                    // Refreshes the displayed seconds each frame from the player position, not
                    // from the animator value.
                    val currentRemainingMs = signPreCountdownRemainingMs().coerceIn(0L, 4_000L)
                    signPreRemainingSeconds = if (currentRemainingMs <= 0L) {
                        0
                    } else {
                        ((currentRemainingMs + 999L) / 1_000L).toInt().coerceIn(1, 4)
                    }
                    updateSignPreCountdownText()
                }
                start()
            }
        }

        // Direct mode only: one delayed check that reports completion when the countdown has
        // reached zero while the video plays.
        if (!nativePlanMode) {
            signHandler.postDelayed({
                if (!signPreAnimationShowing || signPreCountdownOverlay !== overlay || signPreAnimationGeneration != generation) {
                    return@postDelayed
                }
                val exoPlayer = player
                if (exoPlayer == null || !exoPlayer.isPlaying) {
                    return@postDelayed
                }
                // With time still left, for example after a pause, this check ends without
                // reporting.
                if (signPreCountdownRemainingMs() > 0L) return@postDelayed

                hideSignCountdownOverlayInternal()
                MainActivity.channelRef?.invokeMethod(
                    "fullScreenSignCountdownCompleted",
                    mapOf(
                        "sessionId" to signSnapshotSessionId,
                        "generation" to signSnapshotGeneration
                    )
                )
            }, animationRemainingMs)
        }
    }

    /**
     * Places an image on the design grid, with every coordinate multiplied by scale; a preloaded
     * bitmap is used if one is cached, otherwise the resource is loaded.
     */
    private fun addSignCountdownImage(
        parent: FrameLayout,
        drawableRes: Int,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        scale: Float
    ): ImageView {
        return ImageView(this).apply {
            // A missing cache entry falls back to the drawable resource, so preloading only
            // affects speed.
            signCountdownBitmaps[drawableRes]?.let { setImageBitmap(it) }
                ?: setImageResource(drawableRes)
            scaleType = ImageView.ScaleType.FIT_XY
        }.also { view ->
            parent.addView(
                view,
                FrameLayout.LayoutParams((width * scale).toInt(), (height * scale).toInt()).apply {
                    leftMargin = (left * scale).toInt()
                    topMargin = (top * scale).toInt()
                }
            )
        }
    }

    /**
     * Builds the 34dp badge with its time strip along the bottom and places it right of the back
     * button, vertically centered on it.
     */
    private fun addSignCountdownMark(parent: FrameLayout) {
        val markSize = dp(34f).toInt()
        val markContainer = FrameLayout(this)

        val markBackground = ImageView(this).apply {
            setImageResource(R.drawable.live_sign_countdown_mark)
            scaleType = ImageView.ScaleType.FIT_XY
        }
        markContainer.addView(
            markBackground,
            FrameLayout.LayoutParams(markSize, markSize)
        )

        val markText = TextView(this).apply {
            tag = "signPreCountdownText"
            text = formatSignPreCountdown()
            setTextColor(Color.WHITE)
            textSize = 8f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(0x8C000000.toInt())
                cornerRadii = floatArrayOf(
                    0f, 0f, 0f, 0f,
                    dp(6f), dp(6f), dp(6f), dp(6f)
                )
            }
            includeFontPadding = false
        }
        // Each call overwrites this reference, so only the newest badge is refreshed through it.
        signPreCountdownTextView = markText
        markContainer.addView(
            markText,
            FrameLayout.LayoutParams(markSize, dp(12f).toInt(), Gravity.BOTTOM)
        )

        // 标记放在返回按钮右侧，与其垂直居中对齐
        val backParams = backButton.layoutParams as? FrameLayout.LayoutParams
        // Uses the button's laid-out bounds when available; otherwise its margins, or 16dp, with
        // 48dp assumed as its size.
        val laidOut = backButton.isLaidOut
        val backButtonWidth = if (laidOut) backButton.width else dp(48f).toInt()
        val backButtonHeight = if (laidOut) backButton.height else dp(48f).toInt()
        var backButtonLeft = backParams?.marginStart?.takeIf { it > 0 }
            ?: backParams?.leftMargin?.takeIf { it > 0 }
            ?: dp(16f).toInt()
        var backButtonTop = backParams?.topMargin?.takeIf { it > 0 } ?: dp(16f).toInt()
        if (laidOut) {
            backButtonLeft = backButton.left
            backButtonTop = backButton.top
        }
        parent.addView(
            markContainer,
            FrameLayout.LayoutParams(
                markSize,
                markSize
            ).apply {
                // Example with the button at 16dp by 16dp and 48dp square: the badge lands at left
                // 16+48+8 = 72dp and top 16+(48-34)/2 = 23dp.
                leftMargin = backButtonLeft + backButtonWidth + dp(8f).toInt()
                topMargin = backButtonTop + (backButtonHeight - markSize) / 2
            }
        )
    }

    /**
     * Sets every view of the animation for one progress value, so a frame depends only on progress
     * and seeking the animator redraws correctly.
     */
    private fun applySignCountdownFrame(
        progress: Float,
        bg: ImageView,
        start: ImageView,
        shine: ImageView,
        three: ImageView,
        two: ImageView,
        one: ImageView,
        shineWidth: Int,
        shineHeight: Int,
        shineStripWidth: Int
    ) {
        val p = progress.coerceIn(0f, 1f)
        // Background fades in over the first 10%. Example at p = 0.05: alpha 0.5, rotation 90 to
        // 25.2 halfway gives 57.6, scale 0.65 to 1.076 halfway gives 0.863.
        bg.alpha = (p / 0.10f).coerceIn(0f, 1f)
        // After settling at 0 by 0.1875, the background turns a full -360 degrees by the end.
        bg.rotation = signPiecewise(
            p,
            floatArrayOf(0f, 0.10f, 0.1875f, 1f),
            floatArrayOf(90f, 25.2f, 0f, -360f)
        )
        val bgScale = signPiecewise(
            p,
            floatArrayOf(0f, 0.10f, 0.1875f, 0.2125f, 1f),
            floatArrayOf(0.65f, 1.076f, 1.008f, 1f, 1f)
        )
        bg.scaleX = bgScale
        bg.scaleY = bgScale

        start.alpha = (p / 0.1125f).coerceIn(0f, 1f)
        val startScale = signPiecewise(
            p,
            floatArrayOf(0f, 0.1125f, 0.175f, 1f),
            floatArrayOf(0.92f, 1.03f, 1f, 1f)
        )
        start.scaleX = startScale
        start.scaleY = startScale

        shine.alpha = signShineOpacity(p)
        // The strip moves from -shineStripWidth to shineWidth while p goes from 0.18 to 0.3125;
        // clipBounds shows only that strip of the white copy.
        val offsetX = (-shineStripWidth + (shineWidth + shineStripWidth) * ((p - 0.18f) / 0.1325f).coerceIn(0f, 1f)).toInt()
        shine.clipBounds = Rect(offsetX, 0, offsetX + shineStripWidth, shineHeight)

        // Each digit owns a quarter of the timeline, starting at 0.25, 0.50 and 0.75.
        applySignDigitFrame(three, p, 0.25f)
        applySignDigitFrame(two, p, 0.50f)
        applySignDigitFrame(one, p, 0.75f)
    }

    /**
     * Within its quarter a digit grows from 0.72 to 1.12 while fading in, settles to 1, then
     * shrinks to 0.82 while fading out; outside its quarter it is hidden.
     */
    private fun applySignDigitFrame(digit: ImageView, progress: Float, start: Float) {
        val t = progress - start
        val alpha: Float
        val scale: Float
        when {
            t < 0f || t >= 0.25f -> {
                alpha = 0f
                scale = if (t < 0f) 0.72f else 0.82f
            }
            // Example for the digit starting at 0.25 at p = 0.30: t = 0.05 falls in the settle
            // phase, local (0.05-0.0375)/0.175 = 0.071, scale 1.12 - 0.12*0.071 = 1.111, alpha 1.
            t < 0.0375f -> {
                scale = signLerp(0.72f, 1.12f, (t / 0.0375f).coerceIn(0f, 1f))
                alpha = (t / 0.0375f).coerceIn(0f, 1f)
            }
            t < 0.2125f -> {
                scale = signLerp(1.12f, 1f, ((t - 0.0375f) / 0.175f).coerceIn(0f, 1f))
                alpha = 1f
            }
            else -> {
                val value = ((t - 0.2125f) / 0.0375f).coerceIn(0f, 1f)
                scale = signLerp(1f, 0.82f, value)
                alpha = 1f - value
            }
        }
        digit.alpha = alpha
        digit.scaleX = scale
        digit.scaleY = scale
        // Called for each digit, so the badge text is rewritten three times per frame.
        refreshSignPreCountdownTime()
    }

    /**
     * Writes through signPreCountdownTextView rather than the tag lookup, so it reaches the newest
     * badge.
     */
    private fun refreshSignPreCountdownTime() {
        val remainingMs = signPreCountdownRemainingMs()
        signPreRemainingSeconds = if (remainingMs <= 0L) 0 else ((remainingMs + 999L) / 1_000L).toInt()
        signPreCountdownTextView?.text = formatSignPreCountdown()
    }

    /**
     * Shine ramps to 0.9 between 0.175 and 0.195, holds until 0.2925, then fades out by 0.3125.
     * Example: p = 0.185 gives 0.45.
     */
    private fun signShineOpacity(progress: Float): Float {
        return when {
            progress < 0.175f || progress >= 0.3125f -> 0f
            progress < 0.195f -> ((progress - 0.175f) / 0.02f) * 0.9f
            progress <= 0.2925f -> 0.9f
            else -> ((1f - (progress - 0.2925f) / 0.02f).coerceIn(0f, 1f)) * 0.9f
        }
    }

    /**
     * Linear interpolation over ascending stops, where stops and values have equal length. Example
     * with stops 0, 0.1, 0.1875, 1 and values 90, 25.2, 0, -360 at p = 0.14: local 0.04/0.0875 =
     * 0.457, giving 25.2 - 25.2*0.457 = 13.68.
     */
    private fun signPiecewise(progress: Float, stops: FloatArray, values: FloatArray): Float {
        for (i in 1 until stops.size) {
            if (progress <= stops[i]) {
                val local = ((progress - stops[i - 1]) / (stops[i] - stops[i - 1])).coerceIn(0f, 1f)
                return signLerp(values[i - 1], values[i], local)
            }
        }
        // Progress past the last stop returns the last value.
        return values.last()
    }

    /**
     * Decodes the five countdown images in the background; each one is decoded only when it is not
     * already cached.
     */
    private fun preloadSignCountdownImages() {
        val resources = intArrayOf(
            R.drawable.live_sign_countdown_bg,
            R.drawable.live_sign_countdown_start,
            R.drawable.live_sign_countdown_3,
            R.drawable.live_sign_countdown_2,
            R.drawable.live_sign_countdown_1
        )
        signCountdownImageExecutor.execute {
            resources.forEach { resource ->
                if (signCountdownBitmaps.containsKey(resource)) return@forEach
                // The local list shadows the activity's resources, hence this.resources; a failed
                // decode leaves that entry uncached.
                val bitmap = BitmapFactory.decodeResource(this.resources, resource) ?: return@forEach
                // If another decode cached the same resource first, this copy is recycled and the
                // cached one kept.
                if (signCountdownBitmaps.putIfAbsent(resource, bitmap) != null) {
                    bitmap.recycle()
                }
            }
        }
    }

    /**
     * Removes the mark or animated countdown and resets its anchor. The generation bump makes
     * pending canvas.post and completion callbacks exit, and with nothing shown it only resets
     * fields.
     */
    private fun hideSignCountdownOverlayInternal() {
        signPreAnimationGeneration += 1L
        signHandler.removeCallbacks(signPreCountdownRunnable)
        signPreAnimationShowing = false
        signPreAnimationAnimator?.cancel()
        signPreAnimationAnimator = null
        signPreCountdownOverlay?.let { overlay ->
            (overlay.parent as? FrameLayout)?.removeView(overlay)
        }
        signPreCountdownOverlay = null
        signPreCountdownTextView = null
        signPreRemainingSeconds = 0
        signPreCountdownBasePositionMs = 0L
        signPreCountdownInitialRemainingMs = 0L
    }

    /**
     * Example: base 10000, initial 5000, position 12000 gives 3000. Without a player elapsed is 0,
     * so the full initial time remains; a backward seek clamps elapsed at 0.
     */
    private fun signPreCountdownRemainingMs(): Long {
        val elapsedMs = ((player?.currentPosition ?: signPreCountdownBasePositionMs) -
            signPreCountdownBasePositionMs).coerceAtLeast(0L)
        return (signPreCountdownInitialRemainingMs - elapsedMs).coerceAtLeast(0L)
    }

    /**
     * Without a player the position reads as 0, elapsed clamps at 0 and the full initial time
     * remains.
     */
    private fun signCountdownRemainingMs(): Long {
        val elapsedMs = ((player?.currentPosition ?: 0L) - signCountdownBasePositionMs)
            .coerceAtLeast(0L)
        return (signCountdownInitialRemainingMs - elapsedMs).coerceAtLeast(0L)
    }

    /**
     * Aligns the animator's play time with the playback position and pauses it with the video.
     */
    private fun syncSignAnimationPlayback() {
        val animator = signPreAnimationAnimator ?: return
        // Example: initial 4000 and remaining 2500 give a play time of 1500 ms, clamped to the
        // animator's duration.
        val targetPlaytime = (
            signPreCountdownInitialRemainingMs - signPreCountdownRemainingMs()
        ).coerceIn(0L, animator.duration)

        // Setting currentPlayTime after start jumps the frame to match playback instead of letting
        // the animator run on wall time.
        if (player?.isPlaying == true) {
            if (!animator.isStarted) {
                animator.start()
            }
            animator.currentPlayTime = targetPlaytime
        } else if (animator.isRunning) {
            animator.currentPlayTime = targetPlaytime
            animator.pause()
        }
    }

    fun hideSignOverlay() {
        runOnUiThread {
            hideSignOverlayInternal()
        }
    }

    /**
     * Removes both the sign dialog and any pre-countdown overlay and stops both sign runnables;
     * the prompt sound keeps playing.
     */
    private fun hideSignOverlayInternal() {
        hideSignCountdownOverlayInternal()
        // Bumping the generation ends the hand loop at its next check.
        signHandGeneration += 1L
        signHandler.removeCallbacks(signRunnable)
        signHandler.removeCallbacks(signHandRunnable)
        signHandAnimator?.cancel()
        signHandAnimator = null
        signOverlay?.let { overlay ->
            (overlay.parent as? FrameLayout)?.removeView(overlay)
        }
        signOverlay = null
        signCountdownBasePositionMs = 0L
        signCountdownInitialRemainingMs = 0L
        signCountdownContainer = null
        signCountdownWidth = 0f
        signHandView = null
    }

    /**
     * Stops any earlier prompt and plays a new one that releases itself on completion; a failure
     * leaves no player behind.
     */
    private fun playSignPromptSound() {
        try {
            releaseSignPromptSound()
            signSoundPlayer = MediaPlayer.create(this, R.raw.live_sign_prompt)?.apply {
                setOnCompletionListener {
                    release()
                    // Clears the field only when it still holds this player, so a newer prompt is
                    // not dropped.
                    if (signSoundPlayer === this) {
                        signSoundPlayer = null
                    }
                }
                start()
            }
        } catch (_: Exception) {
            releaseSignPromptSound()
        }
    }

    /**
     * Exceptions from release are ignored; the field is always cleared.
     */
    private fun releaseSignPromptSound() {
        try {
            signSoundPlayer?.release()
        } catch (_: Exception) {
        }
        signSoundPlayer = null
    }

    /**
     * Rebuilds the row from signRemainingSeconds on each call: a colon cell plus one box per
     * digit. Example: 75 seconds gives "01:15", four boxes around the colon.
     */
    private fun updateSignCountdown() {
        val container = signCountdownContainer ?: return
        container.removeAllViews()

        // Minutes clamp to 99, so the text always has two digits on each side.
        val minutes = (signRemainingSeconds / 60).coerceIn(0, 99)
        val seconds = (signRemainingSeconds % 60).coerceIn(0, 59)
        val text = String.format("%02d:%02d", minutes, seconds)
        // All box sizes are fractions of this width, so the row scales with the dialog.
        val boxWidth = if (signCountdownWidth > 0f) signCountdownWidth else dp(310f)
        val digitWidth = boxWidth * 0.18f
        val height = boxWidth * 0.235f
        val corner = boxWidth * 0.025f
        val digitSideMargin = boxWidth * 0.007f

        // Digits get filled rounded boxes; the colon is a narrower plain cell.
        text.forEach { character ->
            if (character == ':') {
                container.addView(
                    TextView(this).apply {
                        this.text = ":"
                        setTextColor(Color.BLACK)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, boxWidth * 0.17f)
                        typeface = Typeface.DEFAULT_BOLD
                        gravity = Gravity.CENTER
                    },
                    LinearLayout.LayoutParams(
                        (boxWidth * 0.08f).toInt(),
                        height.toInt()
                    )
                )
            } else {
                container.addView(
                    TextView(this).apply {
                        this.text = character.toString()
                        setTextColor(Color.BLACK)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, boxWidth * 0.185f)
                        typeface = Typeface.DEFAULT_BOLD
                        gravity = Gravity.CENTER
                        background = GradientDrawable().apply {
                            setColor(Color.rgb(255, 239, 216))
                            cornerRadius = corner
                        }
                    },
                    LinearLayout.LayoutParams(
                        digitWidth.toInt(),
                        height.toInt()
                    ).apply {
                        leftMargin = digitSideMargin.toInt()
                        rightMargin = digitSideMargin.toInt()
                    }
                )
            }
        }
    }

    /**
     * A 250 ms press motion of the hand, with every property returning to its start value.
     */
    private fun playSignHandClick(onEnd: () -> Unit) {
        // Without a hand view the callback runs immediately, so the loop still sees the generation
        // check.
        val hand = signHandView ?: run {
            onEnd()
            return
        }
        // Cancels a running click before starting a new one.
        signHandAnimator?.cancel()
        val translateX = ObjectAnimator.ofFloat(hand, View.TRANSLATION_X, 0f, -dp(9f), 0f)
        val translateY = ObjectAnimator.ofFloat(hand, View.TRANSLATION_Y, 0f, -dp(8f), 0f)
        val scaleX = ObjectAnimator.ofFloat(hand, View.SCALE_X, 1f, 0.92f, 1f)
        val scaleY = ObjectAnimator.ofFloat(hand, View.SCALE_Y, 1f, 0.90f, 1f)
        val rotation = ObjectAnimator.ofFloat(hand, View.ROTATION, 0f, -2.6f, 0f)
        signHandAnimator = AnimatorSet().apply {
            duration = 250
            playTogether(translateX, translateY, scaleX, scaleY, rotation)
            addListener(PlaySignHandAnimatorListener(onEnd))
            start()
        }
    }

    /**
     * Loops two clicks 220 ms apart, then waits 650 ms and repeats; each step checks the
     * generation and overlay so the loop ends once the dialog is hidden or replaced.
     */
    private fun runSignHandAnimation(animationGeneration: Long) {
        if (animationGeneration != signHandGeneration || signOverlay == null) return

        playSignHandClick {
            // The generation check is repeated here because the dialog may be hidden during the
            // 220 ms wait.
            signHandler.postDelayed({
                if (animationGeneration != signHandGeneration || signOverlay == null) return@postDelayed
                playSignHandClick {
                    if (animationGeneration != signHandGeneration || signOverlay == null) return@playSignHandClick
                    signHandler.postDelayed({ runSignHandAnimation(animationGeneration) }, 650)
                }
            }, 220)
        }
    }

    /**
     * Converts dp to pixels with the display density.
     */
    private fun dp(value: Float): Float {
        return value * resources.displayMetrics.density
    }

    /**
     * Moves the watermark to a random spot kept 16dp inside the video container.
     */
    private fun moveWatermarkToRandomPosition() {
        val container = findViewById<View>(R.id.videoContainer) ?: return

        val containerWidth = container.width
        val containerHeight = container.height
        val textWidth = watermarkText.width
        val textHeight = watermarkText.height

        // Before layout the container has no size, so this tick does nothing and the next tries
        // again.
        if (containerWidth <= 0 || containerHeight <= 0) return

        val padding = dp(16f).toInt()
        // Clamping to padding keeps the range valid when the text is wider than the container.
        val maxX = (containerWidth - textWidth - padding).coerceAtLeast(padding)
        val maxY = (containerHeight - textHeight - padding).coerceAtLeast(padding)

        // Example: container 2000 px, text 300 px, padding 48 px give maxX 1652, and nextInt(1604)
        // puts x between 48 and 1651.
        val randomX = padding + random.nextInt((maxX - padding).coerceAtLeast(1))
        val randomY = padding + random.nextInt((maxY - padding).coerceAtLeast(1))

        watermarkText.animate()
            .x(randomX.toFloat())
            .y(randomY.toFloat())
            .setDuration(2500)  // 2.5秒移动动画
            .start()
    }

    /**
     * Linear interpolation: progress 0 gives start, 1 gives end, 0.5 the midpoint.
     */
    private fun signLerp(start: Float, end: Float, progress: Float): Float {
        return start + (end - start) * progress
    }
}
