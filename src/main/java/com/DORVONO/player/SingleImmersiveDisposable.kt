/*
 * On disposal, turns the player's immersive mode off again, but only for touch-first device
 * profiles and only when an activity exists.
 */
package com.DORVONO.player

import androidx.compose.runtime.DisposableEffectResult

class SingleImmersiveDisposable(
    private val deviceProfile: DvDeviceProfile,
    private val activity: MainActivity?
) : DisposableEffectResult {
    override fun dispose() {
        if (deviceProfile.isTouchFirst) activity?.setDorvonoPlayerImmersive(false)
    }
}
