package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Item builders for the management list, which add buttons for channels, groups, favorites,
// blocking, hiding and EPG mapping.

@Composable
private fun channelItem(
    channel: TvChannel?,
    state: MutableState<ManagementPage>,
    itemScope: LazyItemScope,
) {
    val c = channel
    itemScope.apply {
        // The flag is false when no channel is given.
        ManagementButton("Channel", c != null) { setPage(state, ManagementPage.CHANNEL) }
    }
}

@Composable
private fun organizationItem(state: MutableState<ManagementPage>, itemScope: LazyItemScope) =
    itemScope.apply {
        ManagementButton("Channel organization") { setPage(state, ManagementPage.ORGANIZATION) }
    }

@Composable
private fun groupsItem(state: MutableState<ManagementPage>, itemScope: LazyItemScope) =
    itemScope.apply {
        ManagementButton("Categories / Groups") { setPage(state, ManagementPage.GROUPS) }
    }

@Composable
private fun restoreHiddenChannelsItem(actions: MobileManagementActions, itemScope: LazyItemScope) =
    itemScope.apply {
        ManagementButton("Restore hidden channels") { actions.onRestoreHiddenChannels() }
    }

@Composable
private fun favoriteItem(
    favoriteKeys: Set<String>,
    c: TvChannel,
    actions: MobileManagementActions,
    itemScope: LazyItemScope,
) = itemScope.apply {
    // Status is looked up by key, so channels sharing a key show the same favorite label.
    val favorite = favoriteKeys.contains(c.key)
    ManagementButton(if (favorite) "Remove Favorite" else "Add Favorite") { actions.onToggleFavorite(c) }
}

@Composable
private fun blockItem(
    blockedKeys: Set<String>,
    c: TvChannel,
    actions: MobileManagementActions,
    itemScope: LazyItemScope,
) = itemScope.apply {
    val blocked = blockedKeys.contains(c.key)
    ManagementButton(if (blocked) "Unblock Channel" else "Block Channel") { actions.onToggleBlock(c) }
}

@Composable
private fun hideChannelItem(
    actions: MobileManagementActions,
    c: TvChannel,
    state: () -> Unit,
    itemScope: LazyItemScope,
) = itemScope.apply {
    ManagementButton("Hide Channel") {
        actions.onHideChannel(c)
        // The caller's callback runs only after onHideChannel has been called for this channel.
        state()
    }
}

@Composable
private fun restoreHiddenChannelsAltItem(actions: MobileManagementActions, itemScope: LazyItemScope) =
    itemScope.apply {
        ManagementButton("Restore hidden channels") {
            actions.onRestoreHiddenChannels()
        }
    }

@Composable
private fun assignEpgItem(state: MutableState<String>, state2: MutableState<ManagementPage>, itemScope: LazyItemScope) =
    itemScope.apply {
        ManagementButton("Assign EPG") {
            // The text is emptied before the page switches, so the EPG page never opens with text
            // left from an earlier visit.
            setText(state, "")
            setPage(state2, ManagementPage.EPG)
        }
    }

@Composable
private fun resetEpgItem(map: Map<String, EpgPreset>, c: TvChannel, actions: MobileManagementActions, itemScope: LazyItemScope) =
    itemScope.apply {
        // The flag is true only while the map holds an entry under this channel's key. The click
        // passes null as the preset.
        ManagementButton("Reset EPG mapping", map.containsKey(c.key)) {
            actions.onAssignEpg(c, null)
        }
    }
