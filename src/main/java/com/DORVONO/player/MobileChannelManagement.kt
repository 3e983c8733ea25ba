/*
 * Shows a full-screen dialog for managing channels and groups, run as a small page machine.
 * MobileChannelManagement keeps the dialog's state in remembered MutableState values,
 * DialogContent draws a header above a LazyColumn, and addPageItems fills that list for the
 * current ManagementPage. Buttons move between pages with setPage or dismissDialog. Every lasting
 * change goes out through a MobileManagementActions callback; the lists, sets and maps passed in
 * are only read. Reordering edits a local copy held in visibleChannels or groupCategories, and
 * only Save hands the resulting keys to actions.
 */
package com.DORVONO.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text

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
    // Keyed on target, so a new target reopens at HOME with its own group and channel.
    val page = remember(target) { mutableStateOf(ManagementPage.HOME) }
    // Holds the group being managed, such as "all", "recent", "favorites", a "custom:" key or a
    // category id; pages read it and change it, and it resets from target when target changes.
    val groupId = remember(target) { mutableStateOf(target.groupId) }
    // Not keyed on target, so the EPG search text outlives a change of target until the Assign EPG
    // button clears it.
    val searchQuery = remember { mutableStateOf("") }
    val newGroupName = remember { mutableStateOf("") }
    // Working copy for the channel order page. It stays empty until startChannelOrder fills it,
    // and Move or Sort rewrites only this copy, never the channels parameter.
    val visibleChannels = remember { mutableStateOf<List<TvChannel>>(emptyList()) }
    // Working copy for the category order page, filled from categories by the Reorder categories
    // button.
    val groupCategories = remember { mutableStateOf<List<TvCategory>>(emptyList()) }
    // Row highlighted on the channel order page. It starts as the target channel's key, which is
    // null when the target has no channel.
    val selectedChannelKey = remember(target) { mutableStateOf(target.channel?.key) }
    // Row highlighted on the category order page. It stays null until the Reorder categories
    // button picks the first category.
    val selectedCategoryId = remember { mutableStateOf<String?>(null) }
    val channel = target.channel
    // Fixed ids get fixed titles; any other id is looked up first in customGroups, then by
    // category id, and falls back to "Group". For example, a "custom:" id that is missing from
    // customGroups and matches no category shows "Group".
    val groupTitle = when (groupId.value) {
        "all" -> "All Channels"
        "recent" -> "Recent"
        "favorites" -> "Favorites"
        else -> customGroups[groupId.value] ?: categories.firstOrNull { it.id == groupId.value }?.name ?: "Group"
    }
    // Becomes -1 when nothing matches, including a null key. With -1 both move buttons are
    // disabled, because moveUpItem needs index > 0 and moveDownItem needs index in 0 until
    // lastIndex.
    val channelIndex = visibleChannels.value.indexOfFirst { it.key == selectedChannelKey.value }
    val categoryIndex = groupCategories.value.indexOfFirst { it.id == selectedCategoryId.value }
    // Needs both the "custom:" prefix and a live entry in customGroups, so a deleted custom group
    // stops counting as custom at once, even before the fallback below resets groupId.
    val isCustom = groupId.value.startsWith("custom:") && customGroups.containsKey(groupId.value)
    val listState = rememberLazyListState()
    // Restarts on every page change and jumps the shared list back to the top, so a new page does
    // not open at the scroll position of the last one.
    LaunchedEffect(page.value) { listState.scrollToItem(0) }

    // When the managed custom group no longer exists, fall back to all channels and the group list.
    LaunchedEffect(customGroups, groupId.value) {
        if (groupId.value.startsWith("custom:") && !customGroups.containsKey(groupId.value)) {
            groupId.value = "all"
            // Only the pages bound to one group are left; the other pages stay put and read the
            // new "all" group.
            if (page.value == ManagementPage.GROUP || page.value == ManagementPage.DELETE) {
                page.value = ManagementPage.GROUPS
            }
        }
    }

    // A system back press or an outside tap goes through dismissDialog, so it steps back one page
    // like the header button. usePlatformDefaultWidth = false lets the content fill the whole
    // width.
    Dialog(
        onDismissRequest = { dismissDialog(onClose, page) },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The MutableState holders are passed as they are, not their values, so item builders deep
        // in the list can switch pages and rewrite selections and working copies.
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

// Steps back one page; on the home page the whole dialog closes.
fun dismissDialog(onClose: () -> Unit, page: MutableState<ManagementPage>) {
    // The when is used as a value. Every branch except HOME yields the parent page, which is then
    // assigned to page.
    page.value = when (page.value) {
        ManagementPage.HOME -> {
            onClose()
            // Leaves without assigning page, so closing from the home page does not also change
            // the page state.
            return
        }
        // Parents follow the forward flow: EPG opens from CHANNEL, COPY and CHANNEL_ORDER from
        // ORGANIZATION, and GROUP, CATEGORY_ORDER and CREATE from GROUPS.
        ManagementPage.EPG -> ManagementPage.CHANNEL
        ManagementPage.COPY, ManagementPage.CHANNEL_ORDER -> ManagementPage.ORGANIZATION
        ManagementPage.GROUP, ManagementPage.CATEGORY_ORDER, ManagementPage.CREATE -> ManagementPage.GROUPS
        // Cancelling a delete returns to the group's own page, not the group list.
        ManagementPage.DELETE -> ManagementPage.GROUP
        else -> ManagementPage.HOME
    }
}

// The dialog body: a Close/Back header with the channel and group, then the items of the current page.
@Composable
private fun DialogContent(
    page: MutableState<ManagementPage>,
    onClose: () -> Unit,
    channel: TvChannel?,
    groupTitle: String,
    listState: LazyListState,
    actions: MobileManagementActions,
    favorites: Set<String>,
    blockedChannels: Set<String>,
    epgAssignments: Map<String, String>,
    groupId: MutableState<String>,
    channels: List<TvChannel>,
    isCustom: Boolean,
    customGroupMembers: Map<String, List<String>>,
    channelOrder: Map<String, List<String>>,
    channelIndex: Int,
    customGroups: Map<String, String>,
    categories: List<TvCategory>,
    hiddenGroups: Set<String>,
    blockedGroups: Set<String>,
    categoryIndex: Int,
    newGroupName: MutableState<String>,
    visibleChannels: MutableState<List<TvChannel>>,
    selectedChannelKey: MutableState<String?>,
    groupCategories: MutableState<List<TvCategory>>,
    selectedCategoryId: MutableState<String?>,
    searchQuery: MutableState<String>
) {
    // safeDrawingPadding and imePadding keep the header and list clear of system bars and the
    // on-screen keyboard, which the EPG search and group name fields bring up.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DvBackground)
            .safeDrawingPadding()
            .imePadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Shares dismissDialog with the system back path, so the label only shows which of its two
        // outcomes a click will cause.
        ManagementButton(if (page.value == ManagementPage.HOME) "Close" else "Back / Cancel") { dismissDialog(onClose, page) }
        Text("Channel Options", color = Color.White, fontSize = 24.sp)
        // Without a channel the subtitle names the group management mode instead.
        Text(channel?.name ?: "Category / Group Management", color = DvAccent, fontSize = 16.sp)
        Text(groupTitle, color = DvMuted, fontSize = 13.sp)
        // weight(1f) gives the list the height left under the header, so long pages scroll inside
        // the list while the header stays fixed.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            addPageItems(
                channel, channels, customGroups, categories, isCustom, page, actions, favorites, blockedChannels,
                onClose, searchQuery, epgAssignments, groupId, customGroupMembers, channelOrder, visibleChannels,
                selectedChannelKey, channelIndex, groupCategories, newGroupName, selectedCategoryId, hiddenGroups,
                blockedGroups, categoryIndex, groupTitle
            )
        }
    }
}

// Fills the management LazyColumn with the items of the current page.
private fun LazyListScope.addPageItems(
    channel: TvChannel?,
    channels: List<TvChannel>,
    customGroups: Map<String, String>,
    categories: List<TvCategory>,
    isCustom: Boolean,
    currentPage: MutableState<ManagementPage>,
    actions: MobileManagementActions,
    favorites: Set<String>,
    blockedChannels: Set<String>,
    onClose: () -> Unit,
    searchQuery: MutableState<String>,
    epgAssignments: Map<String, String>,
    groupId: MutableState<String>,
    customGroupMembers: Map<String, List<String>>,
    channelOrder: Map<String, List<String>>,
    visibleChannels: MutableState<List<TvChannel>>,
    selectedChannelKey: MutableState<String?>,
    channelIndex: Int,
    groupCategories: MutableState<List<TvCategory>>,
    newGroupName: MutableState<String>,
    selectedCategoryId: MutableState<String?>,
    hiddenGroups: Set<String>,
    blockedGroups: Set<String>,
    categoryIndex: Int,
    groupTitle: String,
) {
    // The branch is chosen while the list content is built, so a page change rebuilds the items.
    // Each branch adds only its own rows.
    when (currentPage.value) {
        ManagementPage.HOME -> {
            item { channelItem(channel, currentPage, this) }
            item { organizationItem(currentPage, this) }
            item { groupsItem(currentPage, this) }
            item { restoreHiddenChannelsItem(actions, this) }
        }
        ManagementPage.CHANNEL -> {
            // With no channel the page adds no rows at all; the HOME "Channel" button is also
            // disabled in that case.
            if (channel != null) {
                item { favoriteItem(favorites, channel, actions, this) }
                item { blockItem(blockedChannels, channel, actions, this) }
                // A hidden channel leaves the lists, so the dialog closes with it.
                item { hideChannelItem(actions, channel, onClose, this) }
                item { restoreHiddenChannelsAltItem(actions, this) }
                item { assignEpgItem(searchQuery, currentPage, this) }
                item { resetEpgItem(epgAssignments, channel, actions, this) }
            }
        }
        ManagementPage.EPG -> {
            if (channel != null) {
                // Each keystroke writes searchQuery, and the filter below runs again on the next
                // recomposition.
                item { ManagementField("Search EPG source channel", searchQuery.value) { searchQuery.value = it } }
                item {
                    // Passes null as the EPG source and goes back to the channel page.
                    ManagementButton("Keep own EPG") {
                        actions.onAssignEpg(channel, null)
                        currentPage.setPage(ManagementPage.CHANNEL)
                    }
                }
                // Drops the channel being edited and keeps a channel whose name or epgId contains
                // the query, ignoring case. An empty query matches every other channel, because
                // contains("") is true.
                val filtered =
                    channels.filter { current ->
                        current.key != channel.key &&
                            (
                                current.name.contains(searchQuery.value, true) ||
                                    current.epgId.contains(searchQuery.value, true)
                            )
                    }
                val content = ChannelEpgButtonItem(filtered, epgAssignments, channel, actions, currentPage)
                // Rows are keyed by channel key, so they keep their identity while the filter
                // narrows.
                items(filtered.size, { index -> filtered[index].key }) { index -> content(this, index) }
            }
        }
        ManagementPage.COPY -> {
            // The message is added on top of the entries items; with an empty map those add zero
            // rows, so the message stands alone.
            if (customGroups.isEmpty()) {
                item { Text("No custom groups yet.", color = DvMuted, fontSize = 14.sp) }
            }
            // Copies the entries into a list so rows can be reached by index and keyed by the
            // custom group key.
            val entries = customGroups.entries.toList()
            items(entries.size, { index -> entries[index].key }) { index ->
                val entry = entries[index]
                ManagementButton(entry.value, onClick = AddToGroupAction(channel, actions, entry, currentPage))
            }
        }
        ManagementPage.ORGANIZATION -> {
            item {
                // Recent has its own order (last played first), so it cannot be reordered.
                ManagementButton("Reorder channels", groupId.value != "recent") {
                    startChannelOrder(
                        channels, groupId.value, favorites, customGroupMembers, channelOrder, channel,
                        visibleChannels, selectedChannelKey, currentPage
                    )
                }
            }
            item {
                // Disabled without a channel, since a copy needs one to add.
                ManagementButton("Copy channel into custom group", channel != null) {
                    currentPage.setPage(ManagementPage.COPY)
                }
            }
        }
        ManagementPage.CHANNEL_ORDER -> {
            item { Text("MANAGE CHANNELS", color = DvMuted, fontSize = 13.sp) }
            item { moveUpItem(channelIndex, visibleChannels) }
            item { moveDownItem(channelIndex, visibleChannels) }
            item {
                // Sorts by lowercase name, and ties go by key, so names that differ only in case
                // or repeat come out in the same order every time.
                ManagementButton("Sort A–Z", visibleChannels.value.size > 1) {
                    visibleChannels.value = visibleChannels.value.sortedWith(compareBy<TvChannel> { it.name.lowercase() }.thenBy { it.key })
                }
            }
            item {
                ManagementButton("Save") {
                    // Saves the working copy's keys, in their current order, under the managed
                    // group id, then leaves the page.
                    actions.onSaveChannelOrder(groupId.value, visibleChannels.value.map { it.key })
                    currentPage.setPage(ManagementPage.ORGANIZATION)
                }
            }
            // Leaves without saving, which drops the edits in the working copy.
            item { ManagementButton("Cancel") { currentPage.setPage(ManagementPage.ORGANIZATION) } }
            item {
                ManagementButton("Restore Default Order") {
                    // Clears the saved order of this group through actions, without touching the
                    // working copy, and leaves the page.
                    actions.onResetChannelOrder(groupId.value)
                    currentPage.setPage(ManagementPage.ORGANIZATION)
                }
            }
            // Reads the working copy once, so the keys and the row content come from the same
            // list.
            val rows = visibleChannels.value
            val content = ChannelButtonItem(rows, selectedChannelKey)
            items(rows.size, { index -> rows[index].key }) { index -> content(this, index) }
        }
        ManagementPage.CATEGORY_ORDER -> {
            item { Text("MANAGE CATEGORIES", color = DvMuted, fontSize = 13.sp) }
            // Uses the same generic move buttons as the channel page, this time on the category
            // copy.
            item { moveUpItem(categoryIndex, groupCategories) }
            item { moveDownItem(categoryIndex, groupCategories) }
            item { sortItem(groupCategories) }
            // Saves the ids of the category copy and returns to GROUPS.
            item { saveItem(actions, currentPage, groupCategories) }
            item { CancelItem(currentPage, this) }
            item { RestoreOrderItem(actions, currentPage, this) }
            val rows = groupCategories.value
            val content = CategoryButtonItem(rows, selectedCategoryId)
            // categoryKey gives each row its category id as its stable key.
            items(rows.size, { index -> categoryKey(rows[index]) }) { index -> content(this, index) }
        }
        ManagementPage.GROUPS -> {
            item { Text("GROUPS", color = DvMuted, fontSize = 13.sp) }
            // Acts at once through actions; the page stays open.
            item { ManagementButton("Show all hidden groups") { actions.onClearHiddenGroups() } }
            item {
                ManagementButton("Reorder categories", categories.isNotEmpty()) {
                    // Starts the copy from categories as given and selects the first one; the
                    // button is disabled when there are none.
                    groupCategories.value = categories
                    selectedCategoryId.value = categories.firstOrNull()?.id
                    currentPage.setPage(ManagementPage.CATEGORY_ORDER)
                }
            }
            item {
                ManagementButton("Create custom group") {
                    // Clears any name left from an earlier visit before the create page opens.
                    newGroupName.value = ""
                    currentPage.setPage(ManagementPage.CREATE)
                }
            }
            // Fixed entries come first, then custom groups, then categories. Every key here must
            // be distinct across all three sources, including "favorites" and "recent", because
            // LazyColumn rejects duplicate item keys.
            val groupItems =
                listOf("favorites" to "Favorites", "recent" to "Recent") +
                    customGroups.map { (key, label) -> key to label } +
                    categories.map { category -> category.id to category.name }
            val content = GroupStatusItemContent(groupItems, hiddenGroups, blockedGroups, groupId, customGroups, currentPage, newGroupName)
            // Rows are keyed by the group key, which is the first value of each pair.
            items(groupItems.size, { index -> groupItems[index].first }) { index -> content(this, index) }
        }
        ManagementPage.CREATE -> {
            item { groupNameItem(newGroupName) }
            // Create stays disabled until the name holds more than whitespace.
            item { createGroupItem(actions, currentPage, newGroupName) }
        }
        ManagementPage.DELETE -> {
            // groupTitle is the title worked out from groupId in MobileChannelManagement.
            item { Text("Delete \"$groupTitle\"? Its channels stay in their provider groups.", color = Color.White, fontSize = 16.sp) }
            // isCustom enables the delete button, so a group that is not a live custom group
            // cannot be deleted from here.
            item { deleteGroupButton(isCustom, actions, groupId, currentPage) }
            item { cancelItem(currentPage) }
        }
        ManagementPage.GROUP -> {
            item {
                val hidden = hiddenGroups.contains(groupId.value)
                // The label shows the current state from hiddenGroups, and the click asks actions
                // to flip it. The page stays open and shows the new label once the set passed in
                // changes.
                ManagementButton(if (hidden) "Show group" else "Hide group") { actions.onToggleHiddenGroup(groupId.value) }
            }
            item {
                val blocked = blockedGroups.contains(groupId.value)
                ManagementButton(if (blocked) "Unblock group" else "Block group") { actions.onToggleBlockedGroup(groupId.value) }
            }
            // The name, rename, remove and delete rows appear only for a custom group. Otherwise
            // the page shows just the hide and block rows.
            if (isCustom) {
                item { groupNameItem(newGroupName) }
                item {
                    // The name field shares newGroupName with the create page and is not filled
                    // with the current name. Rename is enabled only for a name that is not blank,
                    // and it sends the trimmed text.
                    ManagementButton("Rename", newGroupName.value.isNotBlank()) {
                        actions.onRenameCustomGroup(groupId.value, newGroupName.value.trim())
                    }
                }
                item {
                    // The button is enabled only when there is a channel and that channel's key is
                    // in this group's saved member list; a group with no list counts as empty.
                    val member = channel != null && customGroupMembers[groupId.value].orEmpty().contains(channel.key)
                    ManagementButton("Remove channel from group", member) { removeFromCustomGroup(channel, actions, groupId) }
                }
                item { deleteGroupItem(currentPage) }
            }
        }
    }
}

// Collects the channels of the group, sorted by the saved order (unknown keys last), keeps the
// current channel selected when it is part of that list, and opens the order page.
private fun startChannelOrder(
    channels: List<TvChannel>,
    selectedGroup: String,
    favoriteKeys: Set<String>,
    customGroupMembers: Map<String, List<String>>,
    channelOrderKeys: Map<String, List<String>>,
    currentChannel: TvChannel?,
    orderChannels: MutableState<List<TvChannel>>,
    selectedKey: MutableState<String?>,
    page: MutableState<ManagementPage>
) {
    // Lookup by key for resolving custom group members. When two channels share a key, associateBy
    // keeps the last one.
    val byKey = channels.associateBy { it.key }
    // Recent never reaches here, since its button is disabled. Any other non-custom id is treated
    // as a category id and matched against each channel's groupId.
    val filtered = when {
        selectedGroup == "all" -> channels
        selectedGroup == "favorites" -> channels.filter { it.key in favoriteKeys }
        // A custom group's saved member list defines the group. Keys with no matching channel
        // are dropped, and the list order is kept.
        selectedGroup.startsWith("custom:") -> customGroupMembers[selectedGroup].orEmpty().mapNotNull { byKey[it] }
        else -> channels.filter { it.groupId == selectedGroup }
    }.distinctBy { it.key }
    // Turns the saved key list into a position map. For example, saved [c, a] gives c→0 and a→1.
    val order = channelOrderKeys[selectedGroup].orEmpty().withIndex().associate { it.value to it.index }
    // Unsaved keys get Int.MAX_VALUE and go last. sortedWith is stable, so they keep their
    // filtered order. For example, channels [a, b, c] with saved [c, a] become [c, a, b].
    orderChannels.value = filtered.sortedWith(
        compareBy { order[it.key] ?: Int.MAX_VALUE }
    )
    // The current channel stays selected only if it is in the list; otherwise the first row is
    // selected, or null when the list is empty.
    selectedKey.value = currentChannel?.key?.takeIf { requested -> orderChannels.value.any { it.key == requested } }
        ?: orderChannels.value.firstOrNull()?.key
    // Switches the page last, after the working copy and selection are filled, so the order page
    // opens with both already set.
    page.value = ManagementPage.CHANNEL_ORDER
}

// Item builders for the management list, which add buttons for channels, groups, favorites,
// blocking, hiding and EPG mapping.

@Composable
private fun channelItem(
    channel: TvChannel?,
    pageState: MutableState<ManagementPage>,
    itemScope: LazyItemScope,
) {
    itemScope.apply {
        // Disabled when the target has no channel, because the CHANNEL page would be empty.
        ManagementButton("Channel", channel != null) { pageState.setPage(ManagementPage.CHANNEL) }
    }
}

@Composable
private fun organizationItem(pageState: MutableState<ManagementPage>, itemScope: LazyItemScope) =
    itemScope.apply {
        ManagementButton("Channel organization") { pageState.setPage(ManagementPage.ORGANIZATION) }
    }

@Composable
private fun groupsItem(pageState: MutableState<ManagementPage>, itemScope: LazyItemScope) =
    itemScope.apply {
        ManagementButton("Categories / Groups") { pageState.setPage(ManagementPage.GROUPS) }
    }

@Composable
private fun restoreHiddenChannelsItem(actions: MobileManagementActions, itemScope: LazyItemScope) =
    itemScope.apply {
        ManagementButton("Restore hidden channels") { actions.onRestoreHiddenChannels() }
    }

@Composable
private fun favoriteItem(
    favoriteKeys: Set<String>,
    channel: TvChannel,
    actions: MobileManagementActions,
    itemScope: LazyItemScope,
) = itemScope.apply {
    // The label shows the current favorite state; the click leaves flipping it to actions.
    val favorite = favoriteKeys.contains(channel.key)
    ManagementButton(if (favorite) "Remove Favorite" else "Add Favorite") { actions.onToggleFavorite(channel) }
}

@Composable
private fun blockItem(
    blockedKeys: Set<String>,
    channel: TvChannel,
    actions: MobileManagementActions,
    itemScope: LazyItemScope,
) = itemScope.apply {
    // The label shows the current blocked state; the click leaves flipping it to actions.
    val blocked = blockedKeys.contains(channel.key)
    ManagementButton(if (blocked) "Unblock Channel" else "Block Channel") { actions.onToggleBlock(channel) }
}

@Composable
private fun hideChannelItem(
    actions: MobileManagementActions,
    channel: TvChannel,
    onClose: () -> Unit,
    itemScope: LazyItemScope,
) = itemScope.apply {
    ManagementButton("Hide Channel") {
        // The hide action runs before onClose, so the channel is hidden before the dialog closes.
        actions.onHideChannel(channel)
        onClose()
    }
}

@Composable
private fun restoreHiddenChannelsAltItem(actions: MobileManagementActions, itemScope: LazyItemScope) =
    itemScope.apply {
        // Same action as the HOME page's restore button, offered again on the channel page.
        ManagementButton("Restore hidden channels") {
            actions.onRestoreHiddenChannels()
        }
    }

@Composable
private fun assignEpgItem(searchQuery: MutableState<String>, pageState: MutableState<ManagementPage>, itemScope: LazyItemScope) =
    itemScope.apply {
        ManagementButton("Assign EPG") {
            // Clears the last search so the EPG page opens with every other channel listed.
            searchQuery.value = ""
            pageState.setPage(ManagementPage.EPG)
        }
    }

@Composable
private fun resetEpgItem(epgAssignments: Map<String, String>, channel: TvChannel, actions: MobileManagementActions, itemScope: LazyItemScope) =
    itemScope.apply {
        // The flag is true only while the map holds an entry under this channel's key. The click
        // passes null as the source.
        ManagementButton("Reset EPG mapping", epgAssignments.containsKey(channel.key)) {
            actions.onAssignEpg(channel, null)
        }
    }

// Row builders for the custom group pages: delete, name entry, create, cancel, move, sort and save.

private fun removeFromCustomGroup(channel: TvChannel?, actions: MobileManagementActions, selectedGroup: MutableState<String>) {
    // Does nothing when there is no channel. Otherwise it removes the channel from the group held
    // in selectedGroup at click time.
    channel?.let { actions.onRemoveFromCustomGroup(selectedGroup.value, it) }
}

@Composable
private fun LazyItemScope.deleteGroupItem(pageState: MutableState<ManagementPage>) {
    ManagementButton("Delete custom group") { pageState.setPage(ManagementPage.DELETE) }
}

@Composable
private fun LazyItemScope.groupNameItem(nameState: MutableState<String>) {
    // take(60) caps the name at 60 characters, so longer pasted text is cut rather than refused.
    ManagementField("New custom group name", nameState.value, { nameState.value = it.take(60) })
}

@Composable
private fun LazyItemScope.createGroupItem(actions: MobileManagementActions, pageState: MutableState<ManagementPage>, nameState: MutableState<String>) {
    // Checked on every recomposition, so the button turns on as soon as the field holds a
    // character that is not whitespace.
    val enabled = nameState.value.isNotBlank()
    ManagementButton("Create", enabled) {
        actions.onCreateCustomGroup(nameState.value.trim())
        pageState.setPage(ManagementPage.GROUPS)
    }
}

@Composable
private fun LazyItemScope.deleteGroupButton(
    canDelete: Boolean,
    actions: MobileManagementActions,
    selectedGroup: MutableState<String>,
    pageState: MutableState<ManagementPage>,
) {
    // After deleting, groupId is reset to "all" before the page changes, so no page or title keeps
    // pointing at the removed group.
    ManagementButton("Delete group", canDelete) {
        actions.onDeleteCustomGroup(selectedGroup.value)
        selectedGroup.value = "all"
        pageState.setPage(ManagementPage.GROUPS)
    }
}

@Composable
private fun LazyItemScope.cancelItem(pageState: MutableState<ManagementPage>) {
    // This cancel belongs to the delete page and goes back to the group's own page.
    ManagementButton("Cancel") { pageState.setPage(ManagementPage.GROUP) }
}

@Composable
private fun <T> LazyItemScope.moveUpItem(index: Int, orderState: MutableState<List<T>>) {
    // index > 0 disables the button both for the first row and for no selection (-1).
    ManagementButton("Move Up", index > 0) {
        // The selected key stays the same, so the highlight follows the moved item to its new
        // place.
        orderState.value = moveManagementItem(orderState.value, index, -1)
    }
}

@Composable
private fun <T> LazyItemScope.moveDownItem(index: Int, orderState: MutableState<List<T>>) {
    // For 3 items lastIndex is 2, so indexes 0 and 1 may move down, while 2 and -1 cannot.
    ManagementButton("Move Down", index in 0 until orderState.value.lastIndex) {
        orderState.value = moveManagementItem(orderState.value, index, direction = 1)
    }
}

@Composable
private fun LazyItemScope.sortItem(categoryState: MutableState<List<TvCategory>>) {
    ManagementButton("Sort A–Z") {
        // Sorts without regard to case, and breaks ties by the exact name, so "news" and "News"
        // always land in the same order.
        categoryState.setCategories(
            categoryState.value.sortedWith(compareBy<TvCategory> { it.name.lowercase() }.thenBy { it.name }),
        )
    }
}

@Composable
private fun LazyItemScope.saveItem(
    actions: MobileManagementActions,
    pageState: MutableState<ManagementPage>,
    categoryState: MutableState<List<TvCategory>>,
) {
    ManagementButton("Save") {
        // Only ids are sent, in the copy's current order.
        actions.onSaveCategoryOrder(categoryState.value.map { it.id })
        pageState.setPage(ManagementPage.GROUPS)
    }
}

@Composable
fun CancelItem(page: MutableState<ManagementPage>, scope: LazyItemScope) = with(scope) {
    // remember(page) keeps one click lambda while the same state holder is passed in.
    ManagementButton("Cancel", onClick = remember(page) { { showGroupsPage(page) } })
}

fun showGroupsPage(page: MutableState<ManagementPage>) {
    page.setPage(ManagementPage.GROUPS)
}

@Composable
fun RestoreOrderItem(actions: MobileManagementActions, page: MutableState<ManagementPage>, scope: LazyItemScope) = with(scope) {
    // The lambda is rebuilt only when actions or page changes. It resets the category order and
    // returns to GROUPS without saving the copy.
    ManagementButton("Restore provider order", onClick = remember(actions, page) {
        {
            actions.onResetCategoryOrder()
            page.setPage(ManagementPage.GROUPS)
        }
    })
}

@Composable
internal fun ManagementButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled button ignores clicks and shows muted text. heightIn(min = 48.dp) keeps each row
    // at least 48 dp tall, even for short labels.
    Box(Modifier.fillMaxWidth().heightIn(min = 48.dp).background(DvPanel, RoundedCornerShape(8.dp)).clickable(enabled = enabled, onClick = onClick).padding(14.dp)) {
        Text(text, color = if (enabled) Color.White else DvMuted, fontSize = 16.sp)
    }
}

@Composable
internal fun ManagementField(label: String, value: String, onChange: (String) -> Unit) {
    Column {
        Text(label, color = DvMuted, fontSize = 14.sp)
        // The field is controlled: what it shows changes only when onChange writes the new text
        // back to the state behind value, which lets callers such as groupNameItem trim or cap the
        // input.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 18.sp),
            cursorBrush = SolidColor(DvAccent),
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).background(DvPanel).padding(12.dp)
        )
    }
}

/**
 * Row key for category lists: the category id, which must be unique across rows in a LazyColumn.
 */
internal fun categoryKey(category: TvCategory): Any = category.id

// Returns a copy with the item at index moved by direction; out-of-range moves return the list unchanged.
fun <T> moveManagementItem(items: List<T>, index: Int, direction: Int): List<T> {
    val target = index + direction
    // Returns the same list instance when either index is out of range, so a state write with it
    // changes nothing.
    if (index !in items.indices || target !in items.indices) return items
    return items.toMutableList().also { it.add(target, it.removeAt(index)) }
}

/**
 * Small setters so a click lambda can change state in one call.
 */
fun MutableState<ManagementPage>.setPage(value: ManagementPage) { this.value = value }
fun MutableState<String>.setStringState(value: String) { this.value = value }
fun MutableState<List<TvChannel>>.setChannels(value: List<TvChannel>) { this.value = value }
fun MutableState<List<TvCategory>>.setCategories(value: List<TvCategory>) { this.value = value }
