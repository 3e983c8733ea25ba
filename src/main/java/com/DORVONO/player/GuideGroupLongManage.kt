/*
 * Wraps a group id and the long-manage callback as a no-argument action.
 */
package com.DORVONO.player

internal class GuideGroupLongManage(
    private val onLongManage: (String) -> Unit,
    private val groupId: String
) : () -> Unit {
    override fun invoke() = onLongManage(groupId)
}
