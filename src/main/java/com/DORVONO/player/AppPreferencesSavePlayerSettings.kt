/*
 * Copies player settings values into their preference keys within one preferences edit.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Buffer seconds are clamped to 2..60 before saving, so 90 is stored as 60 and 0 as 2; the other
 * values are stored as given.
 */
internal fun MutablePreferences.savePlayerSettings(settings: PlayerSettings) {
        set(AppPreferences.CAPTIONS, settings.captionsEnabled)
        set(AppPreferences.ZOOM_FILL, settings.zoomToFill)
        set(AppPreferences.AUTO_PIP, settings.autoEnterPip)
        set(AppPreferences.BUFFER_SECONDS, settings.bufferSeconds.coerceIn(2, 60))
        set(AppPreferences.REMEMBER_LAST, settings.rememberLastChannel)
        set(AppPreferences.MINI_ZOOM, settings.miniPlayerZoom)
        set(AppPreferences.GUIDE_TIME_ZONE, settings.guideTimeZoneId)
}
