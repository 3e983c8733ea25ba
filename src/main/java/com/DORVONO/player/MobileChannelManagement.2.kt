package com.DORVONO.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text

@Composable
fun MobileChannelManagement(
    channels: List<TvChannel>,
    currentChannel: TvChannel?,
    subtitle: String,
    groupedByMirror: Boolean,
    groupChannelKeys: Map<String, List<String>>,
    channelOrderKeys: Map<String, List<String>>,
    favoriteKeys: Set<String>,
    actions: MobileManagementActions,
    onClose: () -> Unit
) {
    var page by remember { mutableStateOf(ManagementPage.HOME) }
    // "all" and "favorites" are group ids that startChannelOrder handles specially rather than
    // looking up as groups.
    var selectedGroup by remember { mutableStateOf("all") }
    var orderChannels by remember { mutableStateOf<List<TvChannel>>(emptyList()) }
    var selectedKey by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    // Steps back one page; on the home page the whole screen closes.
    fun back() {
        page = when (page) {
            ManagementPage.HOME -> {
                onClose()
                // Leaves back() without assigning page, so closing from the home page does not
                // also change the page state.
                return
            }
            ManagementPage.EPG -> ManagementPage.CHANNEL
            ManagementPage.COPY, ManagementPage.CHANNEL_ORDER -> ManagementPage.ORGANIZATION
            ManagementPage.GROUP, ManagementPage.CATEGORY_ORDER, ManagementPage.CREATE -> ManagementPage.GROUPS
            ManagementPage.DELETE -> ManagementPage.GROUP
            else -> ManagementPage.HOME
        }
    }

    // Collects the channels of the selected group, sorted by the saved order (unknown keys last),
    // and keeps the current channel selected when it is part of that list.
    fun startChannelOrder() {
        // With duplicate keys, the last channel with that key wins.
        val byKey = channels.associateBy { it.key }
        val filtered = when (selectedGroup) {
            "all" -> channels
            "favorites" -> channels.filter { it.key in favoriteKeys }
            else -> if (groupedByMirror) {
                // In mirror mode the saved key list defines the group. Keys with no matching
                // channel are dropped, and the list order is kept.
                groupChannelKeys[selectedGroup].orEmpty().mapNotNull { byKey[it] }
            } else channels.filter { it.groupId == selectedGroup }
        }
        // Maps each saved key to its position. Channels missing from the saved order get
        // Int.MAX_VALUE, and the stable sort keeps them in their filtered order at the end. For
        // example, a saved order of b, a with channels a, b, c gives b, a, c.
        val order = channelOrderKeys[selectedGroup].orEmpty().withIndex().associate { it.value to it.index }
        orderChannels = filtered.sortedWith(
            compareBy { order[it.key] ?: Int.MAX_VALUE }
        )
        // Falls back to the first channel, or to null when the group is empty.
        selectedKey = currentChannel?.key?.takeIf { requested -> orderChannels.any { it.key == requested } }
            ?: orderChannels.firstOrNull()?.key
        page = ManagementPage.CHANNEL_ORDER
    }

    Dialog(
        onDismissRequest = { back() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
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
            ManagementButton(if (page == ManagementPage.HOME) "Close" else "Back / Cancel") { back() }
            Text("Channel Options", color = Color.White, fontSize = 24.sp)
            Text(currentChannel?.name ?: "Category / Group Management", color = DvAccent, fontSize = 16.sp)
            Text(subtitle, color = DvMuted, fontSize = 13.sp)
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                managementPageItems(
                    page = page,
                    onPageChange = { page = it },
                    currentChannel = currentChannel,
                    channels = channels,
                    orderChannels = orderChannels,
                    selectedKey = selectedKey,
                    onSelectedKeyChange = { selectedKey = it },
                    selectedGroup = selectedGroup,
                    onSelectedGroupChange = { selectedGroup = it },
                    actions = actions,
                    onStartChannelOrder = { startChannelOrder() },
                    onClose = onClose
                )
            }
        }
    }
}
