package com.DORVONO.player

import android.content.Context

/**
 * Loads the cached EPG programs of a channel.
 */
internal fun loadCachedEpgAction(
    context: Context,
    provider: ProviderConfig,
    key: String,
    now: Long
): List<EpgProgram> = EpgCache.loadChannel(context, provider.id, key, now)
