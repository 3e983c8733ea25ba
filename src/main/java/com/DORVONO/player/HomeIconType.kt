/*
 * Declares ten constants; each ordinal follows the declaration order below.
 */
package com.DORVONO.player

enum class HomeIconType {
    GUIDE,
    FAVORITE,
    SEARCH,
    PROVIDERS,
    MOVIES,
    SERIES,
    RECORDINGS,
    MY_LIST,
    SETTINGS,
    UNLOCK
}
