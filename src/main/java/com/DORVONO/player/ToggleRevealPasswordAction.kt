/*
 * Builds a new revealed-password set with this provider's id removed or added, then stores it.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState

class ToggleRevealPasswordAction(
    private val revealed: Boolean,
    private val provider: ProviderConfig,
    private val revealedPasswords: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        setProviderRevealedPasswords(
            this.revealedPasswords,
            if (this.revealed) {
                providerRevealedPasswords(this.revealedPasswords) - this.provider.id
            } else {
                providerRevealedPasswords(this.revealedPasswords) + this.provider.id
            },
        )
    }
}
