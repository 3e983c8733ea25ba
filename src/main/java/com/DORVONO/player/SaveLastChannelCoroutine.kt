/*
 * Saves one channel's key through AppPreferences as the last channel.
 */
package com.DORVONO.player

import android.content.Context

class SaveLastChannelCoroutine(
    private val context: Context,
    private val channel: TvChannel
) {
    suspend operator fun invoke() {
        AppPreferences.saveLastChannel(context, channel.key)
    }

}
