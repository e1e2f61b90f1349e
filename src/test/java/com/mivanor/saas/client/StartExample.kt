package com.mivanor.saas.client

import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start, kept out of the default test run:
 *
 *     mvn -B test -Dtest=StartExample [-Dclip=path/to/video.mp4] [-Dseconds=N]
 *
 * Launches MainActivity under Robolectric, opens the player on the clip as Dart does, and plays it
 * until the player closes, or for the given seconds and then presses back. Prints each call that
 * reaches Dart and the answer to openFullScreen.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val host = PlayerHost()
        val clip = System.getProperty("clip")?.let { Uri.fromFile(File(it).absoluteFile).toString() } ?: PlayerHost.CLIP
        val seconds = System.getProperty("seconds")?.toLong()
        val answer = host.open(clip, watermarkText = "example")
        var elapsed = 0L
        while (host.player != null && (seconds == null || elapsed < seconds * 1000)) {
            host.advance(100)
            elapsed += 100
        }
        host.player?.onBackPressed()
        host.advance(10)
        host.messenger.callsToDart.forEach { (_, call) -> println("to Dart: $call") }
        println("openFullScreen answered: $answer")
    }
}
