/*
 * On dispose, clears the activity's global long-back action; a null activity makes this a no-op.
 */
package com.DORVONO.player

import androidx.compose.runtime.DisposableEffectResult

internal class ClearBackActionDisposable(private val activity: MainActivity?) : DisposableEffectResult { override fun dispose() { activity?.setGlobalLongBackAction(null) } }
