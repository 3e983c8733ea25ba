/*
 * Loads the cached EPG programs for one channel of a provider at time now.
 */
package com.DORVONO.player

import android.content.Context

private fun loadCachedChannel(context: Context, provider: ProviderConfig, channel: TvChannel, now: Long): List<EpgProgram>? = EpgCache.loadChannel(context, provider.id, channel.key, now)
