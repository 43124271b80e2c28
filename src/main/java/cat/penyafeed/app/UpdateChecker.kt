/*
 * Checks once per process, on a background daemon thread, whether a newer build is published in a
 * JSON manifest, and if so offers it in a dialog. checkOnLaunch fetches and validates the
 * manifest, records a prompt event, then posts the dialog to the activity's UI thread. withSource
 * tags the download link before it is opened. The only shared state is the volatile once-flag.
 */
package cat.penyafeed.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object UpdateChecker {
    private const val LATEST_URL = "${BuildConfig.SUPABASE_URL}/storage/v1/object/public/app-downloads/latest.json"

    /**
     * Set before the request starts, so a failed or rejected check is not retried until the
     * process restarts.
     */
    @Volatile
    private var checkedThisProcess = false

    fun checkOnLaunch(activity: Activity) {
        if (checkedThisProcess) return
        checkedThisProcess = true

        thread(name = "sempre-penya-update-check", isDaemon = true) {
            // Network and JSON failures are swallowed so the launch continues undisturbed;
            // return@thread leaves the lambda, but the finally block still disconnects.
            runCatching {
                // The timestamp parameter keeps intermediaries from serving a cached manifest.
                val connection = URL("$LATEST_URL?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"
                connection.useCaches = false
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Cache-Control", "no-cache")
                connection.setRequestProperty("User-Agent", "SemprePenya-Android/0.6.37")
                try {
                    val code = connection.responseCode
                    if (code !in 200..299) return@thread
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    val remoteCode = json.optInt("versionCode", 0)
                    val remoteName = json.optString("versionName", "").trim()
                    val displayName = json.optString("displayVersion", "nova versió").trim()
                    val apkUrl = json.optString("apkUrl", "").trim()
                    // A prompt needs versionCode above 66, a non-blank name and an https link; a
                    // manifest with versionCode 66 or an http link shows nothing.
                    if (remoteCode <= 66 || remoteName.isBlank() || !apkUrl.startsWith("https://")) return@thread

                    AppMetricsTracker.registerEventOnce(activity, "update_prompt_shown", remoteName, remoteCode, "app_update")

                    activity.runOnUiThread {
                        // The activity may have closed during the request, and showing a dialog
                        // then would fail.
                        if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        AlertDialog.Builder(activity)
                            .setTitle("Actualització disponible")
                            .setMessage("Hi ha disponible Sempre Penya $displayName. Vols actualitzar ara?")
                            .setPositiveButton("Actualitza ara") { _, _ ->
                                AppMetricsTracker.registerEventOnce(activity, "update_clicked", remoteName, remoteCode, "app_update")
                                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(withSource(apkUrl, "app_update"))))
                            }
                            .setNegativeButton("Més tard", null)
                            .show()
                    }
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    /**
     * Appends source as a query parameter; if parsing or building fails, the untagged URL is
     * returned.
     */
    private fun withSource(url: String, source: String): String = runCatching {
        Uri.parse(url).buildUpon().appendQueryParameter("source", source).build().toString()
    }.getOrDefault(url)
}
