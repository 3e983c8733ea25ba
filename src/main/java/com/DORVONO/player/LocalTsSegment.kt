/*
 * Records one buffered segment's identifier, duration in seconds and size in bytes.
 */
package com.DORVONO.player

data class LocalTsSegment(
    val id: Long,
    val durationSeconds: Double,
    val byteSize: Long
)
