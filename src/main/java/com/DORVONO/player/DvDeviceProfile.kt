/*
 * Describes the detected device. isTouchFirst is true for every non-TV form factor, so phones and
 * tablets both count, whatever hasTouchscreen says.
 */
package com.DORVONO.player

data class DvDeviceProfile(
    val formFactor: DvFormFactor,
    val smallestWidthDp: Int,
    val hasTouchscreen: Boolean,
    val hasLeanback: Boolean
) {
    val isTv: Boolean
        get() = formFactor == DvFormFactor.TV

    val isTouchFirst: Boolean
        get() = !isTv

    val isTablet: Boolean
        get() = formFactor == DvFormFactor.TABLET
}
