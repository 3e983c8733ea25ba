/*
 * Captures one provider and the three shared account-info states, so a caller can run
 * refreshProviderAccountInfo without arguments.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState

class RefreshAccountInfoAction(
    private val provider: ProviderConfig,
    private val accountInfoLoading: MutableState<Set<String>>,
    private val accountInfoMessages: MutableState<Map<String, String>>,
    private val accountInfoByProvider: MutableState<Map<String, ProviderAccountInfo>>,
) : () -> Unit {
    override fun invoke() {
        refreshProviderAccountInfo(
            this.provider,
            this.accountInfoLoading,
            this.accountInfoMessages,
            this.accountInfoByProvider,
        )
    }
}
