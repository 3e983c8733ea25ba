/*
 * Renders one row for a custom group in a lazy list, with its name, a count of member keys that
 * resolve to a channel, and its visibility, and reports a tap with the group id.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CategoryVisibilityGroupRow(
    private val items: List<Map.Entry<String, String>>,
    private val customGroupMembers: Map<String, List<String>>,
    private val channelByKey: Map<String, TvChannel>,
    private val hiddenGroups: Set<String>,
    private val onToggleVisibility: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
                val (groupId, groupName) = items[index]
                // A group with no member list counts as zero.
                val members = customGroupMembers[groupId] ?: emptyList()
                // Members missing from channelByKey are skipped, so three keys with one unknown
                // give 2.
                val matchedCount = members.count { memberKey -> memberKey in channelByKey }
                val isVisible = groupId !in hiddenGroups
                CategoryVisibilityRow(groupName, matchedCount, isVisible) {
                    onToggleVisibility(groupId)
                }
            }
}
