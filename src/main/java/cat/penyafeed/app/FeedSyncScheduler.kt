/*
 * Keeps one named background sync job in WorkManager in step with the user's notification level:
 * ensureScheduled cancels the job when the level is NONE and otherwise enqueues or updates it,
 * while cancel removes it whatever the level.
 */
package cat.penyafeed.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the periodic background feed sync through WorkManager.
 */
object FeedSyncScheduler {
    private const val UNIQUE_WORK = "penya-feed-periodic-sync"
    private const val INTERVAL_MINUTES = 60L

    fun ensureScheduled(context: Context) {
        val appContext = context.applicationContext
        val level = NotificationPreferences(appContext).level

        if (level == NotificationLevel.NONE) {
            WorkManager.getInstance(appContext).cancelUniqueWork(UNIQUE_WORK)
            return
        }

        // Asks for FeedSyncWorker to run once per 60-minute period, and only while a network
        // connection is available.
        val request = PeriodicWorkRequestBuilder<FeedSyncWorker>(
            INTERVAL_MINUTES,
            TimeUnit.MINUTES
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // UPDATE changes an existing job with this name instead of adding a second one, so
        // repeated calls still leave a single periodic job.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            UNIQUE_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE_WORK)
    }
}
