/*
 * Call observe once per sample; it stores the last position, frame count and time of progress,
 * which reset or an ineligible sample clears. Unless both position and frames rise, time since
 * last progress picks GRACE, WAITING at feedbackMillis or STALLED at stallMillis.
 */
package com.DORVONO.player

// Tracks playback position and the rendered-frame counter to tell advancing
// playback from a preview that has stopped making progress.
class PreviewProgressWatch(
    private val feedbackMillis: Long = 3_000L,
    private val stallMillis: Long = 20_000L
) {
    private var previousPosition: Long? = null
    private var previousFrames: Int? = null
    private var lastProgressAt: Long? = null

    fun observe(
        now: Long,
        eligible: Boolean,
        position: Long,
        renderedFrames: Int
    ): PreviewProgressStatus {
        if (!eligible) {
            reset()
            return PreviewProgressStatus.INACTIVE
        }
        val oldPosition = previousPosition
        val oldFrames = previousFrames
        previousPosition = position
        previousFrames = renderedFrames

        // No previous sample, or position/frame counter went backwards: restart the grace period.
        if (oldPosition == null || oldFrames == null || position < oldPosition ||
            renderedFrames < oldFrames
        ) {
            lastProgressAt = now
            return PreviewProgressStatus.GRACE
        }
        // Both must rise: a position that grows while frames stay unchanged is not progress.
        if (position > oldPosition && renderedFrames > oldFrames) {
            lastProgressAt = now
            return PreviewProgressStatus.ADVANCING
        }
        // Every stored sample also sets lastProgressAt, so this fallback to now only satisfies the
        // nullable type.
        val lastProgress = lastProgressAt ?: now.also { lastProgressAt = it }
        val noProgressFor = now - lastProgress
        // With the defaults, last progress at 1,000 and now at 5,000 gives 4,000 ms, so WAITING;
        // at 21,000 it is STALLED.
        return when {
            noProgressFor >= stallMillis -> PreviewProgressStatus.STALLED
            noProgressFor >= feedbackMillis -> PreviewProgressStatus.WAITING
            else -> PreviewProgressStatus.GRACE
        }
    }

    fun reset() {
        previousPosition = null
        previousFrames = null
        lastProgressAt = null
    }
}
