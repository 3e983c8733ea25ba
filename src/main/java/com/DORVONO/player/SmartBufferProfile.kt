/*
 * Groups labelled buffer timings in milliseconds. The class is visible only within this file.
 */
package com.DORVONO.player

private data class SmartBufferProfile(
    val label: String,
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val playbackStartMs: Int,
    val rebufferStartMs: Int
)
