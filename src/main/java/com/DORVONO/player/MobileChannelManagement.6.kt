/*
 * Renders a management screen as one LazyColumn whose items depend on a local page state, so
 * several pages share one scroll list and one set of remembered state. Each page reads from model
 * and sends user choices out through actions. The provider category order is edited as a local
 * working copy and sent only when it is saved. The selected group and a custom name buffer are
 * shared by the groups and create pages. A LaunchedEffect returns the screen to the channel page
 * whenever the channel or the group data it watches changes.
 */
package com.DORVONO.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MobileChannelManagement(
    model: MobileManagementModel,
    actions: MobileManagementActions
) {
    // The screen always opens on the channel page. The effect below can force it back there.
    val page = remember { mutableStateOf(ManagementPage.CHANNEL) }
    // The initial selection is the first group that validSelectableGroup accepts, or "all" if no
    // group passes. remember keeps it across recompositions, so only the effect recomputes it.
    val selectedGroup = remember { mutableStateOf(model.groups.firstOrNull { validSelectableGroup(model, it) } ?: "all") }
    // The working copy of the provider order stays empty until the category page is opened. It is
    // then loaded from model.providerCategoryOrder.
    val orderedCategories = remember { mutableStateOf(emptyList<TvCategory>()) }
    // This only marks which row is highlighted. The up and down buttons belong to each row and
    // work without it.
    val selectedCategoryId = remember { mutableStateOf<String?>(null) }
    // One buffer serves both the rename field on the groups page and the create page, so opening
    // the create page clears it first.
    val customNameState = remember { mutableStateOf("") }
    val selectedChannel = model.channel
    val pageReset by rememberUpdatedState(page)
    // The effect writes through these holders instead of capturing the state objects in its
    // lambda.
    val selectedGroupReset by rememberUpdatedState(selectedGroup)

    // The effect runs on first composition and again whenever any key changes. A favorite toggle,
    // a group hide or block, or the start or end of an EPG refresh therefore sends the view back
    // to the channel page and reselects the first valid group once the model updates.
    LaunchedEffect(selectedChannel?.key, model.epgRefreshing, model.groups, model.favoriteKeys, model.hiddenGroups, model.blockedGroups, groupingSettingsSignature(model)) {
        pageReset.value = ManagementPage.CHANNEL
        selectedGroupReset.value = model.groups.firstOrNull { validSelectableGroup(model, it) } ?: "all"
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The header item is emitted on every page.
        item {
            Text("Management", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(
                selectedChannel?.let { "Selected channel: ${cleanTvText(it.name)}" } ?: "Select a channel first.",
                color = Color(0xFFB8C4D4),
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 10.dp)
            )
            ManagementTabs(page.value) { nextPage ->
                page.value = nextPage
                // Switching to this tab reloads the working copy from the model, so any unsaved
                // reordering is dropped.
                if (nextPage == ManagementPage.CATEGORY_ORDER) {
                    orderedCategories.value = model.providerCategoryOrder
                    selectedCategoryId.value = model.providerCategoryOrder.firstOrNull()?.id
                }
            }
        }

        if (page.value == ManagementPage.CHANNEL) {
            if (selectedChannel == null) {
                // With no channel, only a disabled placeholder appears.
                item { ManagementButton("Choose channel to manage", false, onClick = {}) }
            } else {
                val isFavorite = model.favoriteKeys.contains(selectedChannel.key)
                item { ManagementButton(if (isFavorite) "Remove favorite" else "Add favorite", true) { actions.onToggleFavorite(selectedChannel) } }
                val isBlocked = model.blockedKeys.contains(selectedChannel.key)
                item { ManagementButton(if (isBlocked) "Unblock channel" else "Block channel", true) { actions.onToggleBlockedChannel(selectedChannel) } }
                item { ManagementButton("Map EPG channel (${model.epgReadyCount} ready)", true) { setPage(page, ManagementPage.EPG) } }
                item {
                    // This is enabled only when the channel has a mapping entry. Passing null to
                    // onAssignEpg is how the mapping is cleared.
                    ManagementButton("Reset EPG mapping", model.epgChannelMappings.containsKey(selectedChannel.key)) {
                        actions.onAssignEpg(selectedChannel, null)
                        setPage(page, ManagementPage.CHANNEL)
                    }
                }
                // The label names the logo mode that a tap switches to, not the current one.
                item { ManagementButton(if (model.useOriginalLogo) "Auto logo" else "Original logo", true) { actions.onToggleOriginalLogo(selectedChannel) } }
                // This disabled button only signals a refresh in progress.
                if (model.epgRefreshing) {
                    item { ManagementButton("EPG refreshing", false, onClick = {}) }
                }
                item { ManagementButton("Show all hidden groups") { actions.onClearHiddenGroups() } }
                // This seeds the working copy and highlights the first category before the page
                // opens, the same way the tab switch does.
                item { ManagementButton("Reorder provider categories") {
                    orderedCategories.value = model.providerCategoryOrder
                    selectedCategoryId.value = model.providerCategoryOrder.firstOrNull()?.id
                    setPage(page, ManagementPage.CATEGORY_ORDER)
                } }
            }
        } else if (page.value == ManagementPage.CATEGORY_ORDER) {
            item { Text("Provider categories in first-load order", color = Color.White, fontWeight = FontWeight.Bold) }
            // Rows are keyed by category id so a moved row keeps its identity. LazyColumn throws
            // if two categories share an id.
            items(orderedCategories.value, key = { it.id }) { category ->
                val index = orderedCategories.value.indexOfFirst { it.id == category.id }
                val selected = category.id == selectedCategoryId.value
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (selected) Color(0xFF243042) else Color(0xFF111824))
                        .clickable { selectedCategoryId.value = category.id }
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        // The position is shown 1-based, so index 0 appears as "1.".
                        Text("${index + 1}. ${category.name}", color = Color.White, fontWeight = FontWeight.Bold, maxLines = 2)
                        Text(category.id, color = Color(0xFF7D8798), fontSize = 11.sp, maxLines = 1)
                    }
                    Row {
                        TextButton(onClick = {
                            if (index > 0) {
                                // A new list is assigned so the state change triggers
                                // recomposition. For example, in [A,B,C] tapping up on C (index 2)
                                // removes it to give [A,B], then inserts it at 1 to give [A,C,B].
                                orderedCategories.value = orderedCategories.value.toMutableList().also {
                                    val item = it.removeAt(index)
                                    it.add(index - 1, item)
                                }
                            }
                        }, enabled = index > 0) { Text("↑", fontWeight = FontWeight.Bold) }
                        TextButton(onClick = {
                            if (index >= 0 && index < orderedCategories.value.lastIndex) {
                                // The lastIndex bound stops the last row from moving. For example,
                                // B at index 1 in [A,B,C] becomes [A,C] after removal, then
                                // [A,C,B] after insertion at 2.
                                orderedCategories.value = orderedCategories.value.toMutableList().also {
                                    val item = it.removeAt(index)
                                    it.add(index + 1, item)
                                }
                            }
                        }, enabled = index >= 0 && index < orderedCategories.value.lastIndex) { Text("↓", fontWeight = FontWeight.Bold) }
                    }
                }
            }
            // The whole reordered list is sent in one call, then the view returns to the channel
            // page.
            item { ManagementButton("Save category order", orderedCategories.value.isNotEmpty()) {
                actions.onReorderProviderCategories(orderedCategories.value)
                page.value = ManagementPage.CHANNEL
            } }
            // Cancel only leaves the page. The working copy is replaced the next time this page
            // opens.
            item { ManagementButton("Cancel") { page.value = ManagementPage.CHANNEL } }
        } else if (page.value == ManagementPage.EPG) {
            item {
                // The query lives in the model, so each keystroke goes out through actions and the
                // list below comes back filtered.
                ManagementField("Search EPG channels", model.epgSearchQuery) { actions.onEpgSearchChange(it) }
                Text(if (model.epgMatchingQuery) "Matching..." else "First 50 matches", color = Color(0xFF7D8798), fontSize = 12.sp)
            }
            val selected = selectedChannel
            if (selected == null) {
                item { ManagementButton("Choose channel first", false, onClick = {}) }
            } else {
                items(model.epgChannels, key = { it.key }) { epg ->
                    val checked = (model.epgChannelMappings[selected.key] ?: emptyList()).contains(epg.key)
                    // A row is marked when the channel's mapping list contains this EPG key. The
                    // 95-character cut applies to the whole label, prefix included.
                    ManagementButton((if (checked) "Selected: ${epg.displayName}" else "Map: ${epg.displayName}").take(95), true) {
                        // Choosing a guide channel also clears the search, so the EPG page opens
                        // unfiltered next time.
                        actions.onAssignEpg(selected, epg)
                        actions.onEpgSearchChange("")
                        setPage(page, ManagementPage.CHANNEL)
                    }

                }
            }
            item { ManagementButton("Back") { page.value = ManagementPage.CHANNEL } }
        } else if (page.value == ManagementPage.GROUPS) {
            item { Text("Select group", color = Color.White, fontWeight = FontWeight.Bold) }
            items(model.groups, key = { it }) { group ->
                val count = groupCount(model, group)
                val selected = group == selectedGroup.value
                // "all", "favorites" and "recent" are tagged DEFAULT. The block, rename and hide
                // controls below exclude some or all of them.
                val protected = group == "all" || group == "favorites" || group == "recent"
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (selected) Color(0xFF243042) else Color(0xFF111824))
                        .clickable { selectedGroup.value = group }
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(displayGroupName(model, group), color = Color.White, fontWeight = FontWeight.Bold, maxLines = 2)
                    // Only the parts that apply are joined. For example, a hidden group with 12
                    // channels shows "12 • HIDDEN", and a zero count is left out entirely.
                    Text(
                        listOfNotNull(count.takeIf { it > 0 }?.toString(), "HIDDEN".takeIf { model.hiddenGroups.contains(group) }, "BLOCKED".takeIf { model.blockedGroups.contains(group) }, "DEFAULT".takeIf { protected }).joinToString(" • "),
                        color = Color(0xFF7D8798),
                        fontSize = 12.sp
                    )
                }
            }
            item { ManagementButton("Create custom group") { customNameState.value = ""; setPage(page, ManagementPage.CREATE) } }
            item { ManagementButton(if (model.hiddenGroups.contains(selectedGroup.value)) "Unhide group" else "Hide group", selectedGroup.value != "all") {
                // model here is the one captured when this item was composed, so the check below
                // sees the hidden set from before the toggle. A group that was not in it is the
                // one being hidden now.
                actions.onToggleHiddenGroup(selectedGroup.value)
                // A group that was just hidden can no longer stay selected, so fall back to "all"
                if (!model.hiddenGroups.contains(selectedGroup.value)) {
                    selectedGroup.value = "all"
                    setPage(page, ManagementPage.GROUPS)
                }
            } }
            // Blocking is disabled for the three default groups.
            item { ManagementButton(if (model.blockedGroups.contains(selectedGroup.value)) "Unblock group" else "Block group", !setOf("all", "favorites", "recent").contains(selectedGroup.value)) { actions.onToggleBlockedGroup(selectedGroup.value) } }
            // Renaming is offered only for groups outside the default three.
            if (selectedGroup.value !in setOf("all", "favorites", "recent")) {
                item {
                    // Input is capped at 60 characters as it is typed.
                    ManagementField("Custom group name", customNameState.value) { customNameState.value = it.take(60) }
                }
                item {
                    ManagementButton("Save group name", customNameState.value.isNotBlank()) {
                        // The current selected group is the old name, and the trimmed buffer is
                        // the new one.
                        actions.onRenameCustomGroup(selectedGroup.value, customNameState.value.trim())
                    }
                }
            }
            item {
                // This is enabled only when a channel is selected and its key is in the selected
                // group's mapping list.
                ManagementButton("Remove selected channel from this group", selectedChannel != null && (model.customGroupMappings[selectedGroup.value] ?: emptyList()).contains(selectedChannel.key)) {
                    // The key is read again inside the click lambda, and the handler returns early
                    // if there is no channel.
                    val key = selectedChannel?.key ?: return@ManagementButton
                    // Removal works by sending the group's list without the key, keeping the order
                    // of the rest. filterNot drops every copy of the key.
                    actions.onReorderCustomGroup(selectedGroup.value, (model.customGroupMappings[selectedGroup.value] ?: emptyList()).filterNot { it == key })
                }
            }
            item { ManagementButton("Back") { page.value = ManagementPage.CHANNEL } }
        } else if (page.value == ManagementPage.CREATE) {
            item {
                ManagementField("Custom group name", customNameState.value) { customNameState.value = it.take(60) }
                // The button is disabled for a blank name, and the click checks the trimmed name
                // again.
                ManagementButton("Create group", customNameState.value.isNotBlank()) {
                    val name = customNameState.value.trim()
                    if (name.isNotBlank()) {
                        actions.onCreateCustomGroup(name)
                        // With no channel, the new group only becomes the selection and the view
                        // returns to the channel page.
                        if (selectedChannel == null) {
                            selectedGroup.value = name
                            setPage(page, ManagementPage.CHANNEL)
                        } else {
                            // With a channel, the new group starts with that channel as its only
                            // member, and the groups page opens with it selected.
                            actions.onReorderCustomGroup(name, listOf(selectedChannel.key))
                            selectedGroup.value = name
                            // The current channel is passed to onSelectChannel again after the
                            // group is created.
                            model.channel?.let { actions.onSelectChannel(it) }
                            setPage(page, ManagementPage.GROUPS)
                        }
                    }
                }
            }
            // Back from the create page leads to the groups page, not the channel page.
            item { ManagementButton("Back") { page.value = ManagementPage.GROUPS } }
        }
    }
}

/**
 * Assigns the page state; the pages call this or set page.value directly.
 */
private fun setPage(state: MutableState<ManagementPage>, value: ManagementPage) { state.value = value }
