/*
 * Click handler that passes the captured category's id to onToggleVisibility.
 */
package com.DORVONO.player

private class CategoryVisibilityToggle(private val onToggleVisibility: (String) -> Unit, private val category: TvCategory) : () -> Unit {
    override fun invoke() = onToggleVisibility(category.id)
}
