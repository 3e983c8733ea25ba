/*
 * Flips a provider's enabled flag in storage, writes the result to Compose state, then calls
 * reloadProviderList.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun toggleProviderEnabled(
    context: Context,
    provider: ProviderConfig,
    providers: MutableState<List<ProviderConfig>>,
    scope: CoroutineScope,
    activeProviderId: MutableState<String>,
) {
    // The new value negates the flag on the passed provider object, not a freshly stored one.
    writeProviders(providers, ProviderStorage.setProviderEnabled(context, provider.id, !provider.enabled))
    reloadProviderList(scope, context, providers, activeProviderId)
}
