/*
 * Opens the editor for one custom group by loading its id and name into shared state, then
 * switching pages.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState

internal class EditGroupAction(
    private val id: String,
    private val customGroups: Map<String, String>,
    private val groupId: MutableState<String>,
    private val name: MutableState<String>,
    private val page: MutableState<ManagementPage>
) : () -> Unit {
    override fun invoke() {
        groupId.value = id
        // An id missing from the map yields an empty name.
        name.value = customGroups[id].orEmpty()
        page.value = ManagementPage.GROUP
    }
}
