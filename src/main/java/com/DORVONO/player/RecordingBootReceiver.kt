/*
 * On boot-completed or app-replaced broadcasts, restores scheduled recordings and schedules EPG
 * background work; other actions and a null intent do nothing.
 */
package com.DORVONO.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RecordingBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED || intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            RecordingScheduler.restore(context)
            EpgBackgroundScheduler.schedule(context)
        }
    }
}
