/*
 * Closed set of routes a DVR action can resolve to.
 */
package com.DORVONO.player

internal enum class DvrActionRoute {
    SHOW_RECENT,
    IN_PROGRESS,
    ALREADY_LIVE,
    ENTER_BUFFER,
    WAITING_FOR_BUFFER,
    UNAVAILABLE,
    RUN_NATIVE,
}
