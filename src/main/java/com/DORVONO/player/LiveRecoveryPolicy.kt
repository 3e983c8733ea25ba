/*
 * Counts retry attempts for live playback failures and clears them after sustained progress.
 * failure() turns each failure into Ignore, Retry or Terminal. observe() is fed periodic samples
 * of playhead position and rendered frames. Once both have kept rising for healthyMillis, it
 * zeroes the attempt count.
 */
package com.DORVONO.player

import androidx.media3.common.Player

internal class LiveRecoveryPolicy(
    private val healthyMillis: Long = 30_000L
) {
    var attempts: Int = 0
        private set

    private var previousPosition: Long? = null
    private var previousFrames: Int? = null
    private var healthySince: Long? = null

    /**
     * Every failure, eligible or not, discards the progress samples.
     */
    fun failure(eligible: Boolean): LiveRecoveryDecision {
        resetProgress()
        if (!eligible) return LiveRecoveryDecision.Ignore
        // Two retries are allowed: the first waits 650 ms, the second 1300 ms, and the third
        // failure is Terminal.
        if (attempts >= 2) return LiveRecoveryDecision.Terminal
        attempts++
        // Delay grows linearly with the attempt number.
        return LiveRecoveryDecision.Retry(attempts, 650L * attempts)
    }

    fun observe(
        now: Long,
        advancingAllowed: Boolean,
        position: Long,
        renderedFrames: Int
    ): Boolean {
        val oldPosition = previousPosition
        val oldFrames = previousFrames
        previousPosition = position
        previousFrames = renderedFrames
        // A sample where position or frame count fails to rise restarts the healthy window. The
        // first sample after a reset only records a baseline.
        if (
            !advancingAllowed ||
            oldPosition == null ||
            oldFrames == null ||
            position <= oldPosition ||
            renderedFrames <= oldFrames
        ) {
            healthySince = null
            return false
        }
        // Example: with a window starting at 10000, a sample at 40000 zeroes attempts and returns
        // true. With no attempts it returns false.
        val since = healthySince ?: now.also { healthySince = it }
        if (attempts <= 0 || now - since < healthyMillis) return false
        attempts = 0
        healthySince = now
        return true
    }

    fun resetProgress() {
        previousPosition = null
        previousFrames = null
        healthySince = null
    }

    fun manualRetry() {
        attempts = 0
        resetProgress()
    }
}

/**
 * The current item is kept only with no retry asked, the same item, and the player buffering or
 * ready.
 */
internal fun canReuseLiveItem(
    retryRequested: Boolean,
    sameItem: Boolean,
    state: Int
): Boolean =
    !retryRequested &&
        sameItem &&
        (state == Player.STATE_BUFFERING || state == Player.STATE_READY)
