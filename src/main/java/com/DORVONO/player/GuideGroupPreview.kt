/*
 * Wraps a group id and the preview callback as a no-argument action.
 */
package com.DORVONO.player

internal class GuideGroupPreview(
    private val onPreview: (String) -> Unit,
    private val groupId: String
) : () -> Unit {
    override fun invoke() = onPreview(groupId)
}
