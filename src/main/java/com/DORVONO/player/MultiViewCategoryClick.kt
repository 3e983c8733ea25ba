package com.DORVONO.player

import androidx.compose.runtime.MutableState

// MultiViewSetupScreen: category click selects it and clears the query
internal class MultiViewCategoryClick(
    private val category: TvCategory,
    private val selectedCategoryId: MutableState<String?>,
    private val query: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedCategoryId.value = category.id
        // The query is cleared on every click, even when the same category is clicked again.
        query.value = ""
    }
}
