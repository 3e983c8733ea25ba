/*
 * Renders a mobile screen for managing TV channel groups, switching among pages held in one page
 * state. Channels are bucketed by each of their group names into an insertion-ordered map that
 * begins with the anime key. That map feeds both group pickers and the fallback choices for the
 * selected group and copy target. The organization page opens either a reorder page or a copy
 * page. The reorder page edits a local copy of a group's order and hands the final key list to the
 * actions object. The copy page passes the chosen target group and the playing channel to
 * onCopyChannel.
 */
package com.DORVONO.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pages of the management panel; the when block in MobileChannelManagement draws exactly one of
 * them at a time.
 */
private enum class ManagementPage { ORGANIZATION, COPY, SEARCH, ORDER }

private fun channelKey(channel: TvChannel): String = channel.key

/**
 * Returns an insertion-ordered map from group name to its channels, so a channel listed under two
 * groups appears in both lists.
 */
private fun buildGroups(loadedChannels: List<TvChannel>, anime: String): LinkedHashMap<String, MutableList<TvChannel>> {
    val grouped = linkedMapOf<String, MutableList<TvChannel>>()
    // Seeds the anime key first with an empty list, so it exists and leads the map even when no
    // channel names it. Channels that do name it are appended later by getOrPut.
    if (anime.isNotBlank()) grouped[anime] = mutableListOf()
    loadedChannels.forEach { channel ->
        channel.groups.distinct().forEach { group ->
            grouped.getOrPut(group) { mutableListOf() }.add(channel)
        }
    }
    return grouped
}

// Moves the item at index one step in the given direction; out-of-range moves leave the list unchanged.
fun <T> moveManagementItem(items: List<T>, index: Int, direction: Int): List<T> {
    // Worked example: for [A, B, C] with index 1 and direction -1, target is 0, so B is removed
    // and reinserted at 0, giving [B, A, C].
    val target = index + direction
    // A direction of 0 passes this check and returns an equal list in a new instance. Both index
    // and target must be valid, so moving the first item up or the last item down returns the same
    // list object.
    if (index !in items.indices || target !in items.indices) return items
    // removeAt runs before add, so target is applied to the already-shortened list. For adjacent
    // moves this still lands the item exactly one slot over.
    return items.toMutableList().apply { add(target, removeAt(index)) }
}

/**
 * Tappable text button. When disabled it stays drawn but is dimmed, loses its underline and
 * ignores clicks.
 */
@Composable
private fun ManagementButton(
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(16.dp)

    // alpha is applied after background, so the disabled 0.42 opacity also fades the already
    // lowered background.
    Box(
        modifier = Modifier
            .heightIn(min = 56.dp)
            .clip(shape)
            .background(
                Color.White.copy(alpha = if (enabled) 0.065f else 0.04f)
            )
            .alpha(if (enabled) 1f else 0.42f)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        androidx.compose.material3.Text(
            text = label,
            color = if (enabled) Color.White else Color(0xFFB8BDD7),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            textDecoration = if (enabled) TextDecoration.Underline else TextDecoration.None
        )
    }
}

/**
 * Single-line outlined text field filling the row width, with the accent colour used for the
 * focused border, label and cursor.
 */
@Composable
private fun ManagementField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { androidx.compose.material3.Text(label) },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MobilePlayerUi.Text,
            unfocusedTextColor = MobilePlayerUi.Text,
            focusedLabelColor = Color(0xFFFF5A5F),
            unfocusedLabelColor = MobilePlayerUi.MutedText,
            focusedBorderColor = Color(0xFFFF5A5F),
            unfocusedBorderColor = Color.White.copy(alpha = 0.18f),
            cursorColor = Color(0xFFFF5A5F)
        )
    )
}

/**
 * Small bold heading that opens each page of the panel.
 */
@Composable
private fun ManagementTitle(title: String) {
    androidx.compose.material3.Text(
        text = title,
        modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
        color = Color.White.copy(alpha = 0.52f),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Muted explanatory line shown under a page title.
 */
@Composable
private fun ManagementSubtitle(text: String) {
    androidx.compose.material3.Text(
        text = text,
        modifier = Modifier.padding(bottom = 10.dp),
        color = MobilePlayerUi.MutedText,
        fontSize = 13.sp,
        lineHeight = 18.sp
    )
}

/**
 * Entry composable for the management panel. Group data is derived from channels, while the page,
 * selections and the in-progress order live in remembered local state.
 */
@Composable
fun MobileChannelManagement(
    channels: List<TvChannel>,
    activeChannelKey: String?,
    preferredGroup: String,
    actions: MobileManagementActions,
    onCopyChannel: (String, TvChannel) -> Unit,
    modifier: Modifier = Modifier
) {
    val anime = "Recent"
    // Keyed on channels, so it yields the same list instance that was passed in. It exists only to
    // give groups a remembered key.
    val baseChannels = remember(channels) { channels }
    // Regrouped only when the channel list instance changes; a new map instance also resets the
    // states keyed on groups below.
    val groups = remember(baseChannels, anime) {
        buildGroups(baseChannels, anime)
    }
    // Falls back to the first channel when no key matches or activeChannelKey is null. It is null
    // only when channels is empty, which disables both copy buttons.
    val playbackChannel = remember(activeChannelKey, channels) {
        channels.firstOrNull { it.key == activeChannelKey } ?: channels.firstOrNull()
    }

    var page by remember { mutableStateOf(ManagementPage.ORGANIZATION) }
    // preferredGroup wins only when it is a group key and not blank; otherwise the anime group is
    // chosen. The state is recreated whenever groups or preferredGroup change.
    var selectedGroup by remember(groups, preferredGroup) {
        mutableStateOf(preferredGroup.takeIf { groups.containsKey(it) }?.takeIf { it.isNotBlank() } ?: anime)
    }
    // Reset to the anime group every time groups is rebuilt.
    var copyTarget by remember(groups) { mutableStateOf(anime) }
    var searchText by remember { mutableStateOf("") }
    // Working copy of the order being edited. It is filled by startChannelOrder and not written
    // back until Save.
    var orderChannels by remember { mutableStateOf<List<TvChannel>>(emptyList()) }
    // Key of the highlighted row on the reorder page; null means no row is selected and both move
    // buttons are disabled.
    var selectedOrderKey by remember { mutableStateOf<String?>(null) }

    // Repairs selections that point at a group no longer in the map, rerunning when groups or
    // preferredGroup change.
    LaunchedEffect(groups, preferredGroup) {
        if (!groups.containsKey(selectedGroup)) {
            // Fallback chain: a valid preferredGroup, then the anime group, then the first key in
            // case-insensitive order. An empty string is used when the map has no keys.
            selectedGroup =
                preferredGroup.takeIf { it.isNotBlank() && groups.containsKey(it) }
                    ?: anime.takeIf { it.isNotBlank() && groups.containsKey(it) }
                    ?: groups.keys.sortedBy { it.uppercase() }.firstOrNull().orEmpty()
        }
        // The copy target prefers the anime group, then the first case-insensitive key other than
        // the selected group, and finally the selected group itself.
        if (!groups.containsKey(copyTarget)) copyTarget = anime.takeIf { it.isNotBlank() && groups.containsKey(it) }
            ?: groups.keys.sortedBy { it.uppercase() }.firstOrNull { it != selectedGroup }
                ?: selectedGroup
    }

    // Builds the starting order for a group's reorder page and removes duplicate keys, so the
    // LazyColumn item keys below stay unique.
    fun channelOrder(groupName: String): List<TvChannel> {
        val groupedChannels = groups[groupName].orEmpty().distinctBy { it.key }
        // "Recent" is ordered by ascending recentPlayedAt. Entries with 0 or a negative timestamp
        // map to Long.MAX_VALUE and fall to the end.
        if (groupName == "Recent") return groupedChannels.sortedBy { it.recentPlayedAt.takeIf { timestamp -> timestamp > 0L } ?: Long.MAX_VALUE }
        // loadCustomOrder supplies the saved sequence of channel keys for this group; an empty
        // result means no saved order.
        val raw = loadCustomOrder(groupName)
        // Without a saved order, channels are sorted by key, ignoring case.
        return if (raw.isEmpty()) groupedChannels.sortedBy { channelKey(it).uppercase() } else {
            // If a key appears twice in the saved list, associate keeps its last index.
            val indexByKey = raw.withIndex().associate { it.value to it.index }
            // Channels missing from the saved order get Int.MAX_VALUE and go last, keeping their
            // grouped order because sortedBy is stable. Example: saved [b, a] with grouped [a, c,
            // b] gives indexes {b:0, a:1}, so the result is b, a, c.
            groupedChannels.sortedBy { indexByKey[it.key] ?: Int.MAX_VALUE }
        }
    }

    fun setPage(target: ManagementPage) {
        page = target
    }

    // Switches to the copy page. The copy page then reads playbackChannel itself rather than any
    // argument.
    fun openCopy(channel: TvChannel) {
        page = ManagementPage.COPY
    }

    // Loads the selected group's current order and opens the reorder page.
    fun startChannelOrder() {
        orderChannels = channelOrder(selectedGroup)
        // Clears any selection left from an earlier reorder session, so stale keys do not enable
        // the move buttons.
        selectedOrderKey = null
        page = ManagementPage.ORDER
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 18.dp, vertical = 14.dp)
    ) {
        SectionPanel {
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                // Every page is emitted as items of the same LazyColumn, so switching pages
                // replaces the whole list content.
                when (page) {
                    ManagementPage.ORGANIZATION -> {
                        item { ManagementTitle("Management") }
                        item { ManagementSubtitle("Choose an action") }
                        item {
                            GroupPicker(
                                groups = groups.keys.sorted(),
                                selected = selectedGroup,
                                onSelect = { selectedGroup = it }
                            )
                        }
                        item {
                            ManagementButton(
                                label = "Reorder Channels",
                                enabled = selectedGroup != "Recent",
                                onClick = { startChannelOrder() }
                            )
                        }
                        item {
                            ManagementButton(
                                label = "Copy channel into custom group",
                                enabled = playbackChannel != null,
                                onClick = { setPage(ManagementPage.COPY) }
                            )
                        }
                    }

                    ManagementPage.COPY -> {
                        item { ManagementTitle("Add channel into custom group") }
                        item { ManagementSubtitle("Copy under another name. This does not move the original.") }
                        // Without a playing channel or any group, the copy page shows only its
                        // title and subtitle, leaving no button to return.
                        if (playbackChannel != null && groups.isNotEmpty()) {
                            item {
                                Text(playbackChannel.name, color = MobilePlayerUi.Text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            }
                            item {
                                ManagementField("Search EPG source channel", searchText) { query ->
                                    searchText = query
                                }
                            }
                            item {
                                GroupPicker(
                                    groups = groups.keys.sorted(),
                                    selected = copyTarget,
                                    onSelect = { copyTarget = it }
                                )
                            }
                            item {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    ManagementButton(
                                        label = "Copy Here",
                                        enabled = copyTarget.isNotBlank(),
                                        onClick = {
                                            onCopyChannel(copyTarget, playbackChannel)
                                            setPage(ManagementPage.ORGANIZATION)
                                            copyTarget = groups.keys.sorted().firstOrNull { it != selectedGroup } ?: selectedGroup
                                        }
                                    )
                                    ManagementButton(
                                        label = "Cancel",
                                        onClick = {
                                            setPage(ManagementPage.ORGANIZATION)
                                            copyTarget = groups.keys.sorted().firstOrNull { it != selectedGroup } ?: selectedGroup
                                        }
                                    )
                                }
                            }
                        }
                    }

                    ManagementPage.SEARCH -> {
                        item { ManagementTitle("Add channel into custom group") }
                        item { ManagementSubtitle("Find a channel, then copy it under another name. This does not move the original.") }
                        item {
                            ManagementField("Search EPG source channel", searchText) { query ->
                                searchText = query
                            }
                        }
                        item {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                ManagementButton(
                                    label = "Copy channel into custom group",
                                    enabled = playbackChannel != null,
                                    onClick = { playbackChannel?.let(::openCopy) }
                                )
                                ManagementButton(
                                    label = "Cancel",
                                    onClick = { setPage(ManagementPage.ORGANIZATION) }
                                )
                            }
                        }
                    }

                    ManagementPage.ORDER -> {
                        // The index is -1 when no row is selected or the selected key is no longer
                        // in the list. The move buttons check for that value.
                        val selectedIndex = orderChannels.indexOfFirst { it.key == selectedOrderKey }
                        item { ManagementTitle("MANAGE CHANNELS") }
                        item {
                            ManagementButton(
                                label = "Move Up",
                                enabled = selectedIndex > 0,
                                onClick = {
                                    orderChannels = moveManagementItem(orderChannels, selectedIndex, -1)
                                }
                            )
                        }
                        item {
                            ManagementButton(
                                label = "Move Down",
                                enabled = selectedIndex >= 0 && selectedIndex < orderChannels.lastIndex,
                                onClick = {
                                    orderChannels = moveManagementItem(orderChannels, selectedIndex, 1)
                                }
                            )
                        }
                        item {
                            ManagementButton(
                                label = "Sort A–Z",
                                enabled = orderChannels.size > 1,
                                onClick = {
                                    orderChannels = orderChannels.sortedWith(compareBy<TvChannel> { it.name.lowercase() }.thenBy { it.key })
                                }
                            )
                        }
                        item {
                            ManagementButton(
                                label = "Save",
                                onClick = {
                                    actions.onSaveChannelOrder(selectedGroup, orderChannels.map { it.key })
                                    setPage(ManagementPage.ORGANIZATION)
                                }
                            )
                        }
                        item {
                            ManagementButton(
                                label = "Cancel",
                                onClick = { setPage(ManagementPage.ORGANIZATION) }
                            )
                        }
                        item {
                            ManagementButton(
                                label = "Restore Default Order",
                                onClick = {
                                    actions.onResetChannelOrder(selectedGroup)
                                    setPage(ManagementPage.ORGANIZATION)
                                }
                            )
                        }
                        // Item keys must be unique within a LazyColumn; channelOrder's distinctBy
                        // on key guarantees this.
                        items(orderChannels, key = { it.key }) { channel ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .then(
                                        if (channel.key == selectedOrderKey) {
                                            Modifier.background(Color(0xFFFF5A5F).copy(alpha = 0.20f))
                                        } else {
                                            Modifier
                                        }
                                    )
                                    .clickable {
                                        // Tapping the selected row clears the selection; tapping
                                        // another row moves it there, so at most one row is
                                        // selected.
                                        selectedOrderKey = if (channel.key == selectedOrderKey) null else channel.key
                                    }
                                    .padding(horizontal = 4.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Checkbox(
                                    checked = channel.key == selectedOrderKey,
                                    onCheckedChange = null,
                                    colors = CheckboxDefaults.colors(
                                        checkedColor = Color(0xFFFF5A5F),
                                        uncheckedColor = MobilePlayerUi.MutedText,
                                        checkmarkColor = Color.White
                                    )
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                // Shows rawName here while Sort A–Z orders by name, so the
                                // displayed text can differ from the sort key.
                                Text(channel.rawName, color = MobilePlayerUi.Text, maxLines = 2, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/**
 * Row showing the current group that opens a dropdown of the given names. Each choice is reported
 * through onSelect, and the caller keeps the selected value.
 */
@Composable
private fun GroupPicker(
    groups: List<String>,
    selected: String,
    onSelect: (String) -> Unit
) {
    // Open state is local to each picker, so the two pickers on different pages expand
    // independently.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF25243A).copy(alpha = 0.96f))
            .border(1.dp, MobilePlayerUi.Border, RoundedCornerShape(16.dp))
            .clickable { expanded = true }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        androidx.compose.material3.Text(
            text = "Select group",
            color = MobilePlayerUi.MutedText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(10.dp))
        androidx.compose.material3.Text(
            text = selected.ifBlank { "Select group" },
            color = MobilePlayerUi.Text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        androidx.compose.material3.Text(
            text = "▾",
            color = Color(0xFFFF5A5F),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
    }
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = { expanded = false },
        modifier = Modifier.background(Color(0xFF25243A))
    ) {
        // Names appear in the order given, and the current selection is highlighted in the accent
        // colour and bold.
        groups.forEach { group ->
            DropdownMenuItem(
                text = {
                    androidx.compose.material3.Text(
                        text = group,
                        color = if (group == selected) Color(0xFFFF5A5F) else MobilePlayerUi.Text,
                        fontWeight = if (group == selected) FontWeight.Bold else FontWeight.Medium
                    )
                },
                onClick = {
                    expanded = false
                    onSelect(group)
                }
            )
        }
    }
}
