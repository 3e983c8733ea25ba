/*
 * Maps a server snapshot to a PremiumEntitlement marked server_verified.
 */
package com.DORVONO.player

fun ServerEntitlementSnapshot.toPremiumEntitlement() = PremiumEntitlement(
    plan,
    "server_verified",
    includedDeviceLimit,
    extraDevicePacks
)
