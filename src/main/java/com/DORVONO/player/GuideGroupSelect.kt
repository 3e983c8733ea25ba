/*
 * Wraps a group id and the select callback as a no-argument action.
 */
package com.DORVONO.player

internal class GuideGroupSelect(
    private val onSelect: (String) -> Unit,
    private val groupId: String
) : () -> Unit {
    override fun invoke() = onSelect(groupId)
}
