/*
 * Callback that passes the bound category's id to the selection handler.
 */
package com.DORVONO.player

internal class GuideCategorySidebarSelect(
    private val onSelect: (String) -> Unit,
    private val category: TvCategory
) : Function0<Unit> {
    override fun invoke() {
        onSelect(category.id)
    }
}
