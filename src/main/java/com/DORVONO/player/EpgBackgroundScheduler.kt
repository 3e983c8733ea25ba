/*
 * Registers a persisted periodic job with JobScheduler that runs EpgRefreshJobService on any
 * network. PERIOD_MS is 12 × 60 × 60 × 1000 = 43,200,000 ms, or 12 hours.
 */
package com.DORVONO.player

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object EpgBackgroundScheduler {
    private const val JOB_ID = 1146505254
    private const val PERIOD_MS = 12L * 60L * 60L * 1000L

    fun schedule(context: Context) {
        val scheduler = context.applicationContext.getSystemService(JobScheduler::class.java) ?: return
        // If a job with this id is already pending, the method returns, because scheduling the
        // same id again would replace the job and reset its period.
        if (scheduler.getPendingJob(JOB_ID) != null) return

        val componentName = ComponentName(context.applicationContext, EpgRefreshJobService::class.java)
        val job = JobInfo.Builder(JOB_ID, componentName)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(PERIOD_MS)
            .build()
        scheduler.schedule(job)
    }
}
