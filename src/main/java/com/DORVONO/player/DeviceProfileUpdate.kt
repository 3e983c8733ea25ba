/*
 * Pushes the device label to the licensing API and wraps any thrown exception in a failed Result.
 */
package com.DORVONO.player

internal class DeviceProfileUpdate(
    private val baseUrl: String,
    private val token: String,
    private val deviceLabel: String,
) {
    fun invoke(): Result<Unit> = runCatching {
        DvLicensingApi.updateDeviceProfile(baseUrl, token, deviceLabel)
    }
}
