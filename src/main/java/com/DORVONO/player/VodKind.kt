/*
 * Distinguishes whether a catalogue entry is a movie or a series.
 */
package com.DORVONO.player

enum class VodKind { MOVIE, SERIES }
