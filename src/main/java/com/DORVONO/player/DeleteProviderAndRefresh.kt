/*
 * Deletes a provider, reloads the stored list into Compose state and picks the active tab.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun deleteProviderAndRefresh(
    context: Context,
    provider: ProviderConfig,
    providers: MutableState<List<ProviderConfig>>,
    activeProviderId: MutableState<String>,
) {
    ProviderStorage.deleteProvider(context, provider.id)
    writeProviders(providers, ProviderStorage.loadProviders(context))
    val visibleTabs = readProviders(providers).filter { it.enabled }
    val currentTab = ProviderStorage.getActiveProviderId(context)
    // The all-providers tab stays only while two or more enabled providers remain; otherwise a
    // stored id still present is kept, else the first enabled provider's id, then the first
    // provider's, else an empty id.
    val nextActiveTab = when {
        currentTab == ALL_PROVIDERS_ID && visibleTabs.size >= 2 -> currentTab
        readProviders(providers).any { it.id == currentTab } -> currentTab
        else -> null
    } ?: visibleTabs.firstOrNull()?.id ?: readProviders(providers).firstOrNull()?.id.orEmpty()
    writeActiveProviderId(activeProviderId, nextActiveTab)
}
