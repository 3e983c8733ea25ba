/*
 * Click action for a copy-dialog row: it calls onCopy with the group id only when the channel is
 * not already in the group.
 */
package com.DORVONO.player

internal class GuideCopyChannelDialogCopy(
    private val alreadyThere: Boolean,
    private val onCopy: (String) -> Unit,
    private val groupId: String,
) : () -> Unit {
    override fun invoke() {
        if (!alreadyThere) onCopy(groupId)
    }
}
