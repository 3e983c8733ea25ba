/*
 * Detaches the listener from the shared live player on dispose, so its callbacks stop reaching a
 * composition that has left.
 */
package com.DORVONO.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class ListenerDisposable(private val sharedLivePlayer: ExoPlayer, private val listener: Player.Listener) : DisposableEffectResult { override fun dispose() { sharedLivePlayer.removeListener(listener) } }
