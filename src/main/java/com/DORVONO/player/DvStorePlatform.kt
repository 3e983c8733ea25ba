/*
 * Store channels, with SIDELOAD_OR_OTHER as the catch-all for any other source.
 */
package com.DORVONO.player

enum class DvStorePlatform {
    AMAZON_APPSTORE,
    GOOGLE_PLAY,
    SIDELOAD_OR_OTHER,
}
