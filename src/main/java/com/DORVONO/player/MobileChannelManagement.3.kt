package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

// Fills the management LazyColumn with the items of the current page.
private fun LazyListScope.addPageItems(
    channel: TvChannel?,
    channels: List<TvChannel>,
    channelGroups: Map<String, String>,
    categories: List<TvCategory>,
    orderModeChannels: Boolean,
    currentPage: MutableState<ManagementPage>,
    actions: MobileManagementActions,
    selectedChannelKeys: Set<String>,
    selectedGroupIds: Set<String>,
    onSelectionChange: () -> Unit,
    groupSearchQuery: MutableState<String>,
    groupMap: Map<String, String>,
    editingKey: MutableState<String?>,
    hiddenGroups: Map<String, String>,
    labelMap: Map<String, String>,
    customGroups: MutableState<List<String>>,
    newGroupName: MutableState<String>,
    hiddenChannels: Int,
    channelSearchQuery: MutableState<String>,
    customCategories: MutableState<List<TvCategory>>,
    newCategoryName: MutableState<String>,
    selectedCategoryIds: Set<String>,
    selectedGroups: Set<String>,
    hiddenGroupsCount: Int,
) {
    when (currentPage(currentPage)) {
        ManagementPage.HOME -> {
            // Items appear in the order they are added, so reordering these calls reorders the
            // page.
            item { managementHomeItem(channel, currentPage) }
            item { manageChannelsItem(currentPage) }
            item { copyConfigurationItem(currentPage) }
            item { manageGroupsCategoriesItem(actions) }
        }
        ManagementPage.CHANNEL -> {
            // This page adds no items when no channel is selected, which leaves the list empty.
            if (channel != null) {
                item { channelSelectionItem(selectedChannelKeys, channel, actions) }
                item { controlSelectionItem(selectedGroupIds, channel, actions) }
                item { copyItem(actions, channel, onSelectionChange = onSelectionChange) }
                item { channelNameItem(actions) }
                item { channelStatusActionsItem(currentPage, groupSearchQuery) }
                item { groupSelectionItems(groupMap, channel, actions) }
            }
        }
        ManagementPage.EPG -> {
            // Like the channel page, this page adds nothing while no channel is selected.
            if (channel != null) {
                item { epgHeaderItem(groupSearchQuery) }
                item { keepEpgItem(groupMap, channel, actions, currentPage) }
                // Candidates leave out the channel being edited and match its name or EPG id while
                // ignoring case.
                val filtered =
                    channels.filter { current ->
                        current.key != channel.key &&
                            (
                                current.name.contains(searchQuery(groupSearchQuery), true) ||
                                    current.epgId.contains(searchQuery(groupSearchQuery), true)
                            )
                    }
                // Keying by channel key keeps each row's state attached to its channel when the
                // filter changes, and it requires channel keys to be unique.
                items(filtered, { current -> current.key }) { current ->
                    epgCandidateItem(current, groupMap, channel, actions, currentPage)
                }
            }
        }
        ManagementPage.COPY -> {
            // The placeholder row only covers the empty case. With no groups, the items call below
            // adds nothing, so the two never appear together.
            if (channelGroups.isEmpty()) {
                item { emptyCopyGroupsItem() }
            }
            // Map keys are unique, so using them as item keys cannot collide.
            items(channelGroups.entries.toList(), { entry -> entry.key }) { entry ->
                copyGroupItem(entry, hiddenGroups, channel, actions, currentPage)
            }
        }
        ManagementPage.ORGANIZATION -> {
            item {
                channelOrganizationItem(
                    channels = channels,
                    editingKey = editingKey,
                    selectedChannelKeys = selectedChannelKeys,
                    orderModeChannels = orderModeChannels,
                    hiddenGroups = hiddenGroups,
                    labelMap = labelMap,
                    channel = channel,
                    currentPage = currentPage,
                    customGroups = customGroups,
                    newGroupName = newGroupName,
                )
            }
            item { createHiddenGroupItem(channel, currentPage) }
        }
        // The fixed action rows come before the per-channel rows, so they stay at the top of the
        // list.
        ManagementPage.CHANNEL_ORDER -> {
            item { hiddenResultsItem() }
            item { channelEditActionsItem(hiddenChannels, customGroups) }
            item { selectAllChannelsItem(hiddenChannels, customGroups) }
            item { bulkChannelActionsItem(customGroups) }
            item {
                bulkChannelActionActionsItem(
                    actions,
                    editingKey,
                    currentPage,
                    customGroups,
                )
            }
            item { pasteChannelsItem(currentPage) }
            item { saveChannelOrderItem(actions, editingKey, currentPage) }
            // Rows are keyed by channel key, so this list must not hold the same channel twice.
            val filteredChannels = channelsFor(customGroups)
            items(filteredChannels, { current -> current.key }) { current ->
                editableChannelItem(current, newGroupName)
            }
        }
        ManagementPage.CATEGORY_ORDER -> {
            item { hiddenResultsItem() }
            item { categoryEditActionsItem(hiddenGroupsCount, channelSearchQuery) }
            item { selectAllCategoriesItem(hiddenGroupsCount, channelSearchQuery) }
            item { bulkCategoryActionsItem(channelSearchQuery) }
            item {
                bulkActionActionsItem(
                    actions,
                    currentPage,
                    channelSearchQuery,
                )
            }
            item { pasteCategoriesItem(currentPage) }
            item { saveCategoryOrderItem(actions, currentPage) }
            // Rows are keyed by category id, which must be unique within this list.
            val filteredCategories = categoriesFor(channelSearchQuery)
            items(filteredCategories, { current -> current.id }) { current ->
                editableCategoryItem(current, customCategories)
            }
        }
        ManagementPage.GROUPS -> {
            item { groupsHeaderItem() }
            item { epgCategorieMappingItem(actions) }
            item { groupMappingItem(
                categories = categories,
                currentPage = currentPage,
                channelSearchQuery = channelSearchQuery,
                customCategories = customCategories,
            ) }
            item { createGroupItem(currentPage, newCategoryName) }
            // Fixed entries come first, then channel groups, then categories. Every key here must
            // be distinct across all three sources, including "favorites" and "recent", because
            // LazyColumn rejects duplicate item keys.
            val groupItems =
                listOf("favorites" to "Favorites", "recent" to "Recent") +
                    channelGroups.map { (key, label) -> key to label } +
                    categories.map { category -> category.id to category.name }
            // Items are keyed by the first element of each pair, so a group key or category id
            // that repeats another key fails at composition.
            items(
                groupItems,
                { option -> option.first },
            ) { option ->
                groupOptionItem(
                    key = option.first,
                    label = option.second,
                    selectedCategoryIds = selectedCategoryIds,
                    selectedGroups = selectedGroups,
                    editingKey = editingKey,
                    channelGroups = channelGroups,
                    currentPage = currentPage,
                    newCategoryName = newCategoryName,
                )
            }
        }
        ManagementPage.CREATE -> {
            item { createGroupItem(newCategoryName) }
            item { createGroupChannelItem(actions, currentPage, newCategoryName) }

        }
        ManagementPage.DELETE -> {
            item { pasteGroupsHeaderItem() }
            item { pasteGroupsItem(orderModeChannels, actions, editingKey, currentPage) }
            item { pasteGroupsBackItem(currentPage) }
        }
        ManagementPage.GROUP -> {
            item { groupAssignmentItem(selectedCategoryIds, actions, editingKey, currentPage) }
            item { groupTypeItem(selectedGroups, actions, editingKey) }
            // The name, modify and back rows appear only when orderModeChannels is true. Otherwise
            // the page shows just the assignment and type rows.
            if (orderModeChannels) {
                item { groupNameItem(newCategoryName) }
                item { groupModifyItem(actions, editingKey, newCategoryName) }
                item { modifyChannelGroupItem(channel, hiddenGroups, actions, editingKey) }
                item { groupModifyBackItem(currentPage) }
            }
        }
    }
}
