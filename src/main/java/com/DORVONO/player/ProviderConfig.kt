/*
 * Immutable settings for one provider; ProviderStorage sorts by order and passes URL, credential
 * and device fields through CredentialEncryption.
 */
package com.DORVONO.player

data class ProviderConfig(
    val id: String,
    val name: String,
    val type: ProviderType,
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val m3uUrl: String = "",
    val epgUrl: String = "",
    val macAddress: String = "",
    val serialNumber: String = "",
    val enabled: Boolean = true,
    val order: Int = 0,
)
