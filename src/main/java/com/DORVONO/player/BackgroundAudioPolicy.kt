/*
 * Decides when lifecycle pause or stop halts playback.
 */
package com.DORVONO.player

internal object BackgroundAudioPolicy {
    /**
     * Keeps playing only in PiP, on requested PiP, or when auto-PiP can take over active video on
     * a non-TV device.
     */
    fun shouldPauseOnPause(
        isPip: Boolean,
        explicitPipRequested: Boolean,
        isTelevision: Boolean,
        autoPipEnabled: Boolean,
        videoActive: Boolean,
    ): Boolean = !isPip && !explicitPipRequested && (
        isTelevision || !autoPipEnabled || !videoActive
    )

    fun shouldPauseOnStop(isPip: Boolean): Boolean = !isPip
}
