/*
 * Entry activity: in onCreate it runs the launch-time trackers, sync scheduling and update check,
 * then sets the feed screen as content inside a Material theme.
 */
package cat.penyafeed.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppMetricsTracker.registerCurrentVersionFirstOpen(this)
        InstallationTracker.registerIfNeeded(this)
        FeedSyncScheduler.ensureScheduled(this)
        UpdateChecker.checkOnLaunch(this)
        setContent {
            MaterialTheme {
                // Links open through an ACTION_VIEW intent, so another app handles the URL.
                Surface { FeedScreen(openUrl = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }) }
            }
        }
    }
}
