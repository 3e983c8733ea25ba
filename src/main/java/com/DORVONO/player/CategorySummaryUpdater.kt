package com.DORVONO.player

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * After a 150ms delay, computes the category summary text on
 * Dispatchers.Default and writes a new summary only when the rows or the
 * text differ from the current one.
 */
internal suspend fun updateCategorySummary(
    input: GuideCategoryStatusInput?,
    categoryGuideSummary: MutableState<GuideCategoryStatusResult>
) {
    // A null input leaves the current summary unchanged.
    val nextInput = input ?: return
    delay(150)
    val nextText = withContext(Dispatchers.Default) { guideCategoryText(nextInput) }
    // Equal rows and text keep the existing state object untouched.
    if (categoryGuideSummary.value.rows != nextInput.rows || categoryGuideSummary.value.text != nextText) {
        categoryGuideSummary.value = GuideCategoryStatusResult(nextInput.rows, nextText)
    }
}
