/*
 * Registers the background booking check with WorkManager under one unique name. Repeated schedule
 * calls therefore change the same periodic job instead of adding copies, and cancel removes it by
 * that name.
 */
package com.draletra.notifications

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules a periodic background check (every 15 min) of new bookings
 * ([BookingPollingWorker]).
 */
object BookingPollingScheduler {

    private const val UNIQUE_WORK_NAME = "draletra_polling_backup"

    fun schedule(context: Context) {
        // The job runs only while a network connection is available.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val request = PeriodicWorkRequestBuilder<BookingPollingWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
    }
}
