package com.DORVONO.player

/**
 * Each value names one page of the player menu.
 */
internal enum class PlayerMenuPage { MAIN, AUDIO, RECORDING, DISPLAY, CHANNEL }
