/*
 * Keeps the chosen notification level in private shared preferences, falling back to IMPORTANT
 * when nothing is stored.
 */
package cat.penyafeed.app

import android.content.Context
import android.content.SharedPreferences

class NotificationPreferences(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(
        "bojos_penya_notifications",
        Context.MODE_PRIVATE
    )

    var level: NotificationLevel
        get() = NotificationLevel.fromStored(
            prefs.getString(KEY_LEVEL, NotificationLevel.IMPORTANT.storedValue)
        )
        set(value) {
            // Saving also sets v66_resume_pending in the same edit, then asks FeedSyncScheduler to
            // ensure the sync is scheduled.
            prefs.edit()
                .putString(KEY_LEVEL, value.storedValue)
                .putBoolean("v66_resume_pending", true)
                .apply()
            FeedSyncScheduler.ensureScheduled(appContext)
        }

    companion object {
        private const val KEY_LEVEL = "notification_level"
    }
}
