/*
 * Names the app's screens as fixed constants; declaration order sets each one's ordinal.
 */
package com.DORVONO.player

enum class AppScreen {
    HOME,
    LIVE,
    GUIDE,
    FAVORITES,
    MY_LIST,
    SEARCH,
    MULTIVIEW,
    MOVIES,
    SERIES,
    RECORDINGS,
    PROVIDERS,
    SETTINGS,
    SUBSCRIPTION,
    LEGAL,
    PARENTAL_UNLOCK
}
