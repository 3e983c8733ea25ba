/*
 * Builds the menu button for the provider at a given index. Clicking the button reports that
 * provider's id through onProviderScopeSelect.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// One provider row of the guide sidebar; the active provider scope is marked.
class GuideProviderItem(
    private val items: List<ProviderConfig>,
    private val providerScopeId: String,
    private val onProviderScopeSelect: (String) -> Unit
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val provider = items[index]
        // For example, with scope "a", the provider with id "a" named "Home" reads "› Home", and
        // other providers show their bare name.
        val label = if (providerScopeId == provider.id) "› ${provider.name}" else provider.name
        GuideMenuButton(
            label = label,
            onClick = { onProviderScopeSelect(provider.id) }
        )
    }
}
