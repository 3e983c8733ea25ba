package com.DORVONO.player

/**
 * Bundles channel and group management callbacks into one value. As a data class, equality
 * compares each lambda by identity, so recreating the lambdas yields an unequal instance.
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
