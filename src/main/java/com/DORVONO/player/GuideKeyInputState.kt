package com.DORVONO.player

/**
 * Mutable holder of guide key-navigation timing, vertical direction and token values.
 */
internal class GuideKeyInputState {
    var lastNavigationUptimeMillis = 0L
    var verticalDirection = 0
    var lastVerticalMoveEventTime = 0L
    var persistToken = 0L
    var detailToken = 0L
    var pressToken = 0L
}
