package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Row builders for the custom group pages of the mobile channel management screen:
// delete, name entry, create, cancel, move, sort and save.

private fun removeFromCustomGroup(channel: TvChannel?, actions: MobileManagementActions, selectedGroup: MutableState<String>) {
    // A null channel does nothing.
    channel?.let { actions.onRemoveFromCustomGroup(selectedGroup(selectedGroup), it) }
}

@Composable
private fun LazyItemScope.deleteGroupItem(pageState: MutableState<ManagementPage>) {
    ManagementButton("Delete custom group") { setPage(pageState, ManagementPage.DELETE) }
}

@Composable
private fun LazyItemScope.groupNameItem(nameState: MutableState<String>) {
    // Input is cut to its first 60 characters on every edit, pasted text included.
    ManagementField("New custom group name", newGroupName(nameState), { nameState.value = it.take(60) })
}

@Composable
private fun LazyItemScope.createGroupItem(actions: MobileManagementActions, pageState: MutableState<ManagementPage>, nameState: MutableState<String>) {
    // A name of only spaces leaves Create disabled; surrounding spaces are trimmed before
    // creating.
    val enabled = newGroupName(nameState).isNotBlank()
    ManagementButton("Create", enabled) {
        actions.onCreateCustomGroup(newGroupName(nameState).trim())
        setPage(pageState, ManagementPage.GROUPS)
    }
}

@Composable
private fun LazyItemScope.deleteGroupButton(
    canDelete: Boolean,
    actions: MobileManagementActions,
    selectedGroup: MutableState<String>,
    pageState: MutableState<ManagementPage>,
) {
    ManagementButton("Delete group", canDelete) {
        actions.onDeleteCustomGroup(selectedGroup(selectedGroup))
        // Selection returns to "all" so it no longer names the group just deleted.
        setSelectedGroup(selectedGroup, "all")
        setPage(pageState, ManagementPage.GROUPS)
    }
}

@Composable
private fun LazyItemScope.cancelItem(pageState: MutableState<ManagementPage>) {
    ManagementButton("Cancel") { setPage(pageState, ManagementPage.GROUP) }
}

@Composable
private fun LazyItemScope.moveUpItem(index: Int, categoryState: MutableState<List<TvCategory>>) {
    ManagementButton("Move Up", index > 0) {
        setCategoryOrder(categoryState, moveManagementItem(categoryOrder(categoryState), index, -1))
    }
}

@Composable
private fun LazyItemScope.moveDownItem(index: Int, categoryState: MutableState<List<TvCategory>>) {
    // Enabled only when a later row exists: the last row cannot move down, and an empty list gives
    // the empty range 0 until -1.
    ManagementButton("Move Down", index in 0 until categoryOrder(categoryState).lastIndex) {
        setCategoryOrder(categoryState, moveManagementItem(categoryOrder(categoryState), index, direction = 1))
    }
}

@Composable
private fun LazyItemScope.sortItem(categoryState: MutableState<List<TvCategory>>) {
    ManagementButton("Sort A–Z") {
        // Names compare case-insensitively first; the case-sensitive tie-break then gives names
        // like "news" and "News" a fixed order.
        setCategoryOrder(
            categoryState,
            categoryOrder(categoryState).sortedWith(compareBy<TvCategory> { it.name.lowercase() }.thenBy { it.name }),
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
        // Only the ids are saved, in the order shown.
        actions.onSaveCategoryOrder(categoryOrder(categoryState).map { it.id })
        setPage(pageState, ManagementPage.GROUPS)
    }
}
