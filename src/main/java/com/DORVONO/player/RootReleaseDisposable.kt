/*
 * Releases the shared live player when the root effect is disposed, running the release through
 * ViewingDiagnostics.change, tagged root-release with an app-dispose caller.
 */
package com.DORVONO.player

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class RootReleaseDisposable(private val sharedLivePlayer: ExoPlayer, private val context: Context) : DisposableEffectResult {
        override fun dispose() {
            ViewingDiagnostics.change(sharedLivePlayer, "root-release", ViewingDiagnostics.caller(sharedLivePlayer, "app-dispose", context = context)) { sharedLivePlayer.release() }
        }
    }
