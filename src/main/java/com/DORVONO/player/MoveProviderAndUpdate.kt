/*
 * Moves a provider by an offset in storage and puts the returned list into Compose state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun moveProviderAndUpdate(context: Context, provider: ProviderConfig, offset: Int, providers: MutableState<List<ProviderConfig>>) {
    writeProviders(providers, ProviderStorage.moveProvider(context, provider.id, offset))
}
