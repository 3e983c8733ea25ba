package com.DORVONO.player

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun MobileChannelManagement(
    target: MobileManagementTarget,
    categories: List<TvCategory>,
    channels: List<TvChannel>,
    favorites: Set<String>,
    blockedChannels: Set<String>,
    hiddenGroups: Set<String>,
    blockedGroups: Set<String>,
    customGroups: Map<String, String>,
    customGroupMembers: Map<String, List<String>>,
    channelOrder: Map<String, List<String>>,
    epgAssignments: Map<String, String>,
    actions: MobileManagementActions,
    onClose: () -> Unit
) {
    // Keyed on target, so a new target reopens at HOME and its own group.
    val page = remember(target) { mutableStateOf(ManagementPage.HOME) }
    val groupId = remember(target) { mutableStateOf(target.groupId) }
    val searchQuery = remember { mutableStateOf("") }
    val newGroupName = remember { mutableStateOf("") }
    val visibleChannels = remember { mutableStateOf<List<TvChannel>>(emptyList()) }
    val groupCategories = remember { mutableStateOf<List<TvCategory>>(emptyList()) }
    // Not keyed on target, so it keeps the first target's channel key when a new target arrives.
    val selectedChannelKey = remember { mutableStateOf(target.channel?.key) }
    val selectedCategoryId = remember { mutableStateOf<String?>(null) }
    val channel = target.channel
    // A custom group name wins over a category with the same id; "Group" covers ids found in
    // neither.
    val groupTitle = when (groupId.value) {
        "all" -> "All Channels"
        "recent" -> "Recent"
        "favorites" -> "Favorites"
        else -> customGroups[groupId.value] ?: categories.firstOrNull { it.id == groupId.value }?.name ?: "Group"
    }
    // Evaluates to -1 when the selected key is null, absent from the list, or the list is empty.
    val channelIndex = visibleChannels.value.indexOfFirst { it.key == selectedChannelKey.value }
    val categoryIndex = groupCategories.value.indexOfFirst { it.id == selectedCategoryId.value }
    // The prefix alone is not enough; the id must also still exist in customGroups.
    val isCustom = groupId.value.startsWith("custom:") && customGroups.containsKey(groupId.value)
    val listState = rememberLazyListState()
    // Each page change starts its list at the top.
    LaunchedEffect(page.value) { listState.scrollToItem(0) }

    // When the managed custom group no longer exists, fall back to all channels and the group list.
    LaunchedEffect(customGroups, groupId.value) {
        if (groupId.value.startsWith("custom:") && !customGroups.containsKey(groupId.value)) {
            groupId.value = "all"
            // Other pages stay put.
            if (page.value == ManagementPage.GROUP || page.value == ManagementPage.DELETE) {
                page.value = ManagementPage.GROUPS
            }
        }
    }

    Dialog(
        onDismissRequest = { dismissDialog(onClose, page) },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        DialogContent(page,
            onClose,
            channel,
            groupTitle,
            listState,
            actions,
            favorites,
            blockedChannels,
            epgAssignments,
            groupId,
            channels,
            isCustom,
            customGroupMembers,
            channelOrder,
            channelIndex,
            customGroups,
            categories,
            hiddenGroups,
            blockedGroups,
            categoryIndex,
            newGroupName,
            visibleChannels,
            selectedChannelKey,
            groupCategories,
            selectedCategoryId,
            searchQuery)
    }
}
