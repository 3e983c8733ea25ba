/*
 * Classifies the device as TV, tablet or phone from system features and screen configuration.
 * detectDvDeviceProfile reads the package manager's leanback, television and touchscreen features
 * plus the configuration's UI mode and smallest width. rememberDvDeviceProfile wraps it for
 * Compose and keeps the result until the UI mode, smallest width, orientation or context changes.
 */
package com.DORVONO.player

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

fun detectDvDeviceProfile(context: Context, configuration: Configuration): DvDeviceProfile {
    val packageManager = context.packageManager
    // The mask keeps only the type bits of uiMode, so the TV comparison is not thrown off by the
    // other bits packed into that field.
    val uiModeType = configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
    val hasLeanback = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    val hasTouchscreen = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

    val formFactor = when {
        // TV is checked first, so a 700dp device that reports leanback is still TV, not tablet.
        uiModeType == Configuration.UI_MODE_TYPE_TELEVISION || hasLeanback -> DvFormFactor.TV
        configuration.smallestScreenWidthDp >= 600 -> DvFormFactor.TABLET
        else -> DvFormFactor.PHONE
    }

    return DvDeviceProfile(
        formFactor = formFactor,
        smallestWidthDp = configuration.smallestScreenWidthDp,
        hasTouchscreen = hasTouchscreen,
        hasLeanback = hasLeanback
    )
}

@Composable
fun rememberDvDeviceProfile(): DvDeviceProfile {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    return remember(
        configuration.uiMode,
        configuration.smallestScreenWidthDp,
        configuration.orientation,
        context
    ) {
        detectDvDeviceProfile(context, configuration)
    }
}
