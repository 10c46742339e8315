/*
 * Animates the status dot and cycles short tip strings while a connection is being made.
 * startConnecting shows a shuffled tip at once and hands the rest to tipRunnable, which reposts
 * itself every 1400 ms on the main looper until running is cleared. stop cancels the runnable and
 * any animation, clears the tip text unless the stop is a success, and returns the dot to full
 * size and opacity. onConnected stops and plays a short one-shot bounce, but only if connecting
 * was in progress.
 */
package com.jaldanex.umbra.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import com.jaldanex.umbra.R
import kotlin.random.Random

/**
 * Drives connecting micro-motion on Connect: subtle dot pulse + rotating short tips.
 * Skips dot animation when the system animator duration scale is zero, via [motionEnabled].
 *
 * Tips are rotated on the main thread ([Handler] main looper).
 */
class ConnectStatusMotion(
    private val context: Context,
    private val statusDot: View,
    private val statusSub: TextView,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    /**
     * Holds the index of the next tip to show, not the one on screen.
     */
    private var tipIndex = 0
    private var tips: List<String> = emptyList()
    private var pulseSet: AnimatorSet? = null
    private var settleSet: AnimatorSet? = null

    private val tipRunnable = object : Runnable {
        override fun run() {
            if (!running || tips.isEmpty()) return
            // After the last tip the list is reshuffled. If the new order would start with the tip
            // just shown, that tip moves to the end, so after B the order [B, A, C] becomes [A, C,
            // B].
            if (tipIndex >= tips.size) {
                val last = tips.last()
                tips = loadShuffledTips()
                if (tips.size > 1 && tips.first() == last) {
                    tips = tips.drop(1) + tips.first()
                }
                tipIndex = 0
            }
            statusSub.text = tips[tipIndex]
            tipIndex++
            handler.postDelayed(this, TIP_INTERVAL_MS)
        }
    }

    fun startConnecting() {
        // A second call while running does nothing, so the runnable is never posted twice.
        if (running) return
        running = true
        tips = loadShuffledTips()
        tipIndex = 0
        if (tips.isNotEmpty()) {
            statusSub.text = tips[0]
            tipIndex = 1
            handler.postDelayed(tipRunnable, TIP_INTERVAL_MS)
        } else {
            // With an empty tip array the fixed connecting text stays and no runnable is posted.
            statusSub.setText(R.string.status_sub_connecting)
        }
        if (motionEnabled()) startPulse()
    }

    fun onConnected() {
        val wasRunning = running
        // stop sets running to false, so wasRunning must be read before it to decide on the
        // settle.
        stop(success = true)
        if (wasRunning && motionEnabled()) playSettle()
    }

    fun stop(success: Boolean = false) {
        running = false
        // Without success the last connecting tip is cleared; onConnected keeps it for its caller.
        if (!success) statusSub.text = ""
        handler.removeCallbacks(tipRunnable)
        pulseSet?.cancel()
        pulseSet = null
        settleSet?.cancel()
        settleSet = null
        // Cancelling leaves the dot at whatever scale and alpha it had mid-pulse, so these lines
        // reset it.
        statusDot.scaleX = 1f
        statusDot.scaleY = 1f
        statusDot.alpha = 1f
    }

    private fun loadShuffledTips(): List<String> {
        val raw = context.resources.getStringArray(R.array.connect_fun_tips)
        if (raw.isEmpty()) return emptyList()
        return raw.toMutableList().apply { shuffle(Random.Default) }
    }

    private fun motionEnabled(): Boolean {
        return try {
            // An absent setting counts as 1. A scale of zero means animations are off, and any
            // exception counts as enabled.
            val scale = Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            )
            scale > 0f
        } catch (_: Throwable) {
            true
        }
    }

    private fun startPulse() {
        pulseSet?.cancel()
        // Each 1100 ms cycle grows the dot to 1.55 times its size, fades it to 0.45 alpha and
        // back, and repeats until cancelled.
        val sx = ObjectAnimator.ofFloat(statusDot, View.SCALE_X, 1f, 1.55f, 1f).apply {
            repeatCount = ValueAnimator.INFINITE
            duration = PULSE_MS
            interpolator = AccelerateDecelerateInterpolator()
        }
        val sy = ObjectAnimator.ofFloat(statusDot, View.SCALE_Y, 1f, 1.55f, 1f).apply {
            repeatCount = ValueAnimator.INFINITE
            duration = PULSE_MS
            interpolator = AccelerateDecelerateInterpolator()
        }
        val a = ObjectAnimator.ofFloat(statusDot, View.ALPHA, 1f, 0.45f, 1f).apply {
            repeatCount = ValueAnimator.INFINITE
            duration = PULSE_MS
            interpolator = AccelerateDecelerateInterpolator()
        }
        pulseSet = AnimatorSet().apply {
            playTogether(sx, sy, a)
            start()
        }
    }

    private fun playSettle() {
        settleSet?.cancel()
        // A single 280 ms bounce to 1.35 times with no repeat, so it ends at normal size on its
        // own.
        val sx = ObjectAnimator.ofFloat(statusDot, View.SCALE_X, 1f, 1.35f, 1f).apply {
            duration = 280
            interpolator = AccelerateDecelerateInterpolator()
        }
        val sy = ObjectAnimator.ofFloat(statusDot, View.SCALE_Y, 1f, 1.35f, 1f).apply {
            duration = 280
            interpolator = AccelerateDecelerateInterpolator()
        }
        settleSet = AnimatorSet().apply {
            playTogether(sx, sy)
            start()
        }
    }

    companion object {
        private const val TIP_INTERVAL_MS = 1400L
        private const val PULSE_MS = 1100L
    }
}
