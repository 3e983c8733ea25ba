/*
 * Identifies one movie or series entry within a provider's category.
 */
package com.DORVONO.player

data class VodItem(
    val providerId: String,
    val id: String,
    val name: String,
    val categoryId: String,
    val coverUrl: String = "",
    val kind: VodKind,
    val streamUrl: String = "",
)
