package com.DORVONO.player

/**
 * File-private; each value names one page of the player menu.
 */
private enum class PlayerMenuPage { MAIN, AUDIO, RECORDING, DISPLAY, CHANNEL }
