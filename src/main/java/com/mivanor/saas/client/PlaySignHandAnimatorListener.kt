/*
 * Turns an Animator's end event into a Kotlin callback; onEnd also runs after a cancel, because
 * Animator reports end after cancelling.
 */
package com.mivanor.saas.client

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class PlaySignHandAnimatorListener(
    private val onEnd: () -> Unit,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        onEnd()
    }
}
