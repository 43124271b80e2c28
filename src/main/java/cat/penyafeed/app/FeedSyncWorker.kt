/*
 * Runs one background sync. It stops early with success when notifications are off or no feed
 * source is configured. Otherwise it refreshes the feed for the user's favorites and asks
 * NotificationPolicy which items may notify. It then stores every fetched item as seen and only
 * then posts the notifications.
 */
package cat.penyafeed.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Periodic background feed sync, using the v66 notification baseline.
 */
class FeedSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        val notificationPreferences = NotificationPreferences(context)
        val level = notificationPreferences.level
        if (level == NotificationLevel.NONE) return Result.success()

        // With no feed URL and an incomplete backend URL and key pair there is nothing to fetch,
        // so the run ends as success instead of retry.
        if (BuildConfig.FEED_API_URL.isBlank() &&
            (BuildConfig.SUPABASE_URL.isBlank() || BuildConfig.SUPABASE_ANON_KEY.isBlank())
        ) {
            return Result.success()
        }

        val favorites = FavoriteRepository(context).ids()
        val prefs = context.getSharedPreferences("bojos_penya_notifications", Context.MODE_PRIVATE)
        val seenIds = prefs.getStringSet("seen_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
        val seenKeys = prefs.getStringSet("v66_seen_keys", emptySet())?.toMutableSet() ?: mutableSetOf()
        val repository = FeedRepository(context)
        val result = repository.refresh(favorites)
        if (result.isFailure) return Result.retry()

        val payload = result.getOrThrow()
        val remoteEnabled = RemoteNotificationControl.enabled()
        // A missing flag, a pending resume (true by default), or remote notifications being off on
        // the last run makes this a silent baseline sync for canNotify.
        val shouldEstablishBaseline =
            !prefs.getBoolean("initialized", false) ||
                !prefs.getBoolean("v66_initialized", false) ||
                prefs.getBoolean("v66_resume_pending", true) ||
                !prefs.getBoolean("v66_last_global_on", false)
        val now = System.currentTimeMillis()

        val toNotify = payload.items.filter { item ->
            NotificationPolicy.canNotify(
                item = item,
                seenIds = seenIds,
                seenKeys = seenKeys,
                level = level,
                globalEnabled = remoteEnabled,
                silentSync = shouldEstablishBaseline,
                nowMillis = now
            )
        }

        // Mark as seen before notifying.
        seenIds.addAll(payload.items.map { it.id }.filter { it.isNotBlank() })
        // Keys are stored for all fetched items, including ones not notified, so later runs treat
        // them as already seen.
        seenKeys.addAll(payload.items.map { NotificationPolicy.seenKey(it) })
        // commit writes synchronously and returns whether the write succeeded, which the next
        // check uses.
        val saved = prefs.edit()
            .putBoolean("initialized", true)
            .putBoolean("v66_initialized", true)
            .putBoolean("v66_resume_pending", false)
            .putBoolean("v66_last_global_on", remoteEnabled)
            .putStringSet("seen_ids", seenIds)
            .putStringSet("v66_seen_keys", seenKeys)
            .commit()

        // If the seen state was not saved, nothing is posted and WorkManager runs the job again.
        if (!saved) return Result.retry()

        // runCatching stops one failing notification from skipping the rest or failing the run.
        toNotify.forEach { item ->
            runCatching { NotificationHelper.notifyImportant(context, item) }
        }

        return Result.success()
    }
}
