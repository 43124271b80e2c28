/*
 * Formats a feed timestamp as "yyyy-MM-dd HH:mm" in Madrid time. If the input can't be parsed, it
 * is trimmed, its "T" becomes a space and it is cut to 16 characters.
 */
package cat.penyafeed.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object LocalFeedTime {
    fun format(iso: String): String {
        val millis = NotificationPolicy.publishedMillis(iso) ?: return iso.trim().replace("T", " ").take(16)
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("Europe/Madrid")
        }.format(Date(millis))
    }
}
