/*
 * Click handler that passes the captured group id to onToggleVisibility.
 */
package com.DORVONO.player

private class GroupVisibilityToggle(private val onToggleVisibility: (String) -> Unit, private val groupId: String) : () -> Unit {
    override fun invoke() = onToggleVisibility(groupId)
}
