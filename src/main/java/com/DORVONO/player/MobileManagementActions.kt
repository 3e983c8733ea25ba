/*
 * Gathers the channel and group management callbacks that a mobile screen can invoke, and builds
 * one set of them bound to a user's state. userManagementActions turns each callback into a
 * fire-and-forget launch in the given scope that calls a preference wrapper with the context, the
 * callback's arguments and the matching slice of UserState, such as favorites or
 * customGroupMembers. Nothing here awaits or orders these launches, so two quick calls run as
 * separate coroutines. Only the hide-channel callback forces the main dispatcher; the rest use the
 * scope's own context.
 */
package com.DORVONO.player

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds one callback per management action, each matching a parameter list passed through by
 * userManagementActions: group actions take the group id first, and channel order takes an id plus
 * the ordered key list. Because every call of userManagementActions builds fresh capturing
 * lambdas, the generated equals compares lambda identity, so two instances built by separate calls
 * are unequal even over the same state.
 */
data class MobileManagementActions(
    val onToggleFavorite: (TvChannel) -> Unit,
    val onToggleBlock: (TvChannel) -> Unit,
    val onHideChannel: (TvChannel) -> Unit,
    val onRestoreHiddenChannels: () -> Unit,
    val onCreateCustomGroup: (String) -> Unit,
    val onRenameCustomGroup: (String, String) -> Unit,
    val onDeleteCustomGroup: (String) -> Unit,
    val onAddToCustomGroup: (String, TvChannel) -> Unit,
    val onRemoveFromCustomGroup: (String, TvChannel) -> Unit,
    val onToggleHiddenGroup: (String) -> Unit,
    val onClearHiddenGroups: () -> Unit,
    val onToggleBlockedGroup: (String) -> Unit,
    val onSaveChannelOrder: (String, List<String>) -> Unit,
    val onResetChannelOrder: (String) -> Unit,
    val onSaveCategoryOrder: (List<String>) -> Unit,
    val onResetCategoryOrder: () -> Unit,
    val onAssignEpg: (TvChannel, TvChannel?) -> Unit
)

/** The management callbacks over the root's user state: each runs its preference wrapper in [scope]. */
internal fun userManagementActions(context: Context, scope: CoroutineScope, user: UserState) = MobileManagementActions(
    onToggleFavorite = { scope.launch { toggleFavoriteAction(context, it, user.favorites) } },
    onToggleBlock = { scope.launch { toggleBlockedChannelAction(context, it, user.blockedChannels) } },
    // Its toast needs the main thread.
    onHideChannel = { scope.launch(Dispatchers.Main) { HideChannelCoroutine(context, it, user.hiddenChannels)() } },
    onRestoreHiddenChannels = { scope.launch { clearHiddenChannelsAction(context, user.hiddenChannels) } },
    onCreateCustomGroup = { scope.launch { createCustomGroupAction(context, it, user.customGroups) } },
    onRenameCustomGroup = { id, name -> scope.launch { renameCustomGroupAction(context, id, name, user.customGroups) } },
    onDeleteCustomGroup = { scope.launch { deleteCustomGroupAction(context, it, user.customGroups, user.customGroupMembers) } },
    onAddToCustomGroup = { id, channel -> scope.launch { addChannelToCustomGroup(context, id, channel, user.customGroupMembers) } },
    onRemoveFromCustomGroup = { id, channel ->
        scope.launch { removeChannelFromCustomGroup(context, id, channel, user.customGroupMembers) }
    },
    onToggleHiddenGroup = { scope.launch { toggleHiddenGroup(context, it, user.hiddenGroups) } },
    onClearHiddenGroups = { scope.launch { clearHiddenGroups(context, user.hiddenGroups) } },
    onToggleBlockedGroup = { scope.launch { toggleBlockedGroup(context, it, user.blockedGroups) } },
    onSaveChannelOrder = { id, keys -> scope.launch { saveChannelOrder(context, id, keys, user.channelOrder) } },
    onResetChannelOrder = { scope.launch { resetChannelOrder(context, it, user.channelOrder) } },
    onSaveCategoryOrder = { scope.launch { saveCategoryOrder(context, it, user.categoryOrder) } },
    onResetCategoryOrder = { scope.launch { resetCategoryOrder(context, user.categoryOrder) } },
    onAssignEpg = { channel, source -> scope.launch { assignEpg(context, channel, source, user.epgAssignments) } }
)
