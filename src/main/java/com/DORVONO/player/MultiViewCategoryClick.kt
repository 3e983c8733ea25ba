package com.DORVONO.player

import androidx.compose.runtime.MutableState

// MultiViewSetupScreen: category click selects it and clears the query
internal class MultiViewCategoryClick(
    private val category: TvCategory,
    private val selectedCategoryIdDelegate: MutableState<String?>,
    private val queryDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedCategoryIdDelegate.value = category.id
        // The query is cleared on every click, even when the same category is clicked again.
        queryDelegate.value = ""
    }
}
