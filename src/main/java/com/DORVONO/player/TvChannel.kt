/*
 * Holds one channel's identity, grouping, stream, guide and catch-up settings as an immutable
 * value.
 */
package com.DORVONO.player

data class TvChannel(
    val providerId: String,
    val id: String,
    val name: String,
    val groupId: String,
    val groupName: String,
    val iconUrl: String = "",
    val streamUrl: String,
    val epgId: String = "",
    val subtitleUrls: List<String> = emptyList(),
    val userAgent: String = "",
    val referer: String = "",
    val catchupDays: Int = 0,
    val catchupSource: String = "",
    val archiveEnabled: Boolean = false
) {
    /**
     * Computed once per instance; provider "p1" and id "42" give "p1::42".
     */
    val key: String = "$providerId::$id"
}
