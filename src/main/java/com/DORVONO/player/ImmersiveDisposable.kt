/*
 * A Compose dispose result that turns the player's immersive mode back off on touch-first devices
 * when the effect leaves composition.
 */
package com.DORVONO.player

import androidx.compose.runtime.DisposableEffectResult

private class ImmersiveDisposable(
    private val deviceProfile: DvDeviceProfile,
    private val activity: MainActivity?
) : DisposableEffectResult {
    override fun dispose(): Unit {
        if (deviceProfile.isTouchFirst) {
            activity?.setDorvonoPlayerImmersive(false)
        }
    }

}
