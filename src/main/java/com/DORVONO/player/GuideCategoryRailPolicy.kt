package com.DORVONO.player

/**
 * Tracks whether focus in the category rail has moved away from the
 * initially selected category.
 */
internal class GuideCategoryRailPolicy(private val initiallySelected: String) {
    private var firstObservedFocus: String? = null
    private var navigationStarted = false

    fun onFocused(categoryId: String) {
        val first = firstObservedFocus
        // The first focus counts as movement only if it differs from the initial selection.
        if (first == null) {
            firstObservedFocus = categoryId
            if (categoryId != initiallySelected) navigationStarted = true
            return
        }
        // Later focus is compared with the first focus seen, not the initial selection.
        if (categoryId != first) navigationStarted = true
    }

    /** True while no focus movement away from the initial selection has been seen. */
    fun mayRestoreSelection(): Boolean = !navigationStarted

    companion object {
        const val PREVIEW_IDLE_MS = 420L
    }
}
