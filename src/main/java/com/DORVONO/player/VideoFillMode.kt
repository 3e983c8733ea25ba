package com.DORVONO.player

/**
 * Labels are display text.
 */
internal enum class VideoFillMode(val label: String) {
    FIT("Fit"),
    ZOOM("Zoom Fill"),
    STRETCH("Stretch Fill")
}
