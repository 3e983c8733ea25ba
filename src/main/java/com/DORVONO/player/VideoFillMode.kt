package com.DORVONO.player

/**
 * Labels are display text, and the enum is private to this file.
 */
private enum class VideoFillMode(val label: String) {
    FIT("Fit"),
    ZOOM("Zoom Fill"),
    STRETCH("Stretch Fill")
}
