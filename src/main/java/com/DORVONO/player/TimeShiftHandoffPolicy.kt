package com.DORVONO.player

internal object TimeShiftHandoffPolicy {
    /**
     * Branch order is the precedence: Recent at slot 4 beats a pending handoff, and native time
     * shift beats any local buffer.
     */
    fun route(
        selection: Int,
        hasRecent: Boolean,
        handoffPending: Boolean,
        nativeWindowAvailable: Boolean,
        localPrimedOnDirectStream: Boolean,
        captureRunning: Boolean,
    ): DvrActionRoute = when {
        hasRecent && selection == 4 -> DvrActionRoute.SHOW_RECENT
        // A pending handoff has priority over every readiness branch.
        handoffPending -> DvrActionRoute.IN_PROGRESS
        nativeWindowAvailable -> DvrActionRoute.RUN_NATIVE
        // A primed direct/local stream routes by the selected slot.
        localPrimedOnDirectStream && selection == 2 -> DvrActionRoute.ALREADY_LIVE
        localPrimedOnDirectStream && selection == 3 -> DvrActionRoute.ALREADY_LIVE
        localPrimedOnDirectStream && selection in 0..1 -> DvrActionRoute.ENTER_BUFFER
        // Also reached when a primed stream has a slot outside 0..3.
        captureRunning -> DvrActionRoute.WAITING_FOR_BUFFER
        else -> DvrActionRoute.UNAVAILABLE
    }
}
