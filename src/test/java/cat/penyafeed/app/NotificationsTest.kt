/*
 * Checks notification settings end to end. Picking a level in the UI stores it and schedules or
 * cancels the unique periodic sync. FeedSyncWorker posts notices, read back through Robolectric's
 * NotificationManager shadow. The first sync only records what exists without posting. Later syncs
 * post one notice per new important item, and the remote switch or the NONE level stops them.
 */
package cat.penyafeed.app

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule val app = AppRule()

    /**
     * The sync counts as scheduled while any work under this unique name has not finished.
     */
    private fun periodicSyncPending() = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("penya-feed-periodic-sync").get().any { !it.state.isFinished }

    @Test fun choosingALevelStoresItAndSchedulesOrCancelsTheSync() {
        app.launch()
        app.waitForText("Avisos: Cap")
        // Before any choice is made the periodic sync is already scheduled.
        assertTrue(periodicSyncPending())
        // Choosing Cap stores NONE and must cancel the periodic work. Choosing Totes afterwards
        // stores ALL and schedules it again.
        app.compose.onNodeWithTextClick("Avisos: Cap")
        assertEquals(NotificationLevel.NONE, NotificationPreferences(app.context).level)
        assertFalse(periodicSyncPending())
        app.compose.onNodeWithTextClick("Avisos: Totes")
        assertEquals(NotificationLevel.ALL, NotificationPreferences(app.context).level)
        assertTrue(periodicSyncPending())
    }

    @Test fun syncPostsOneNoticePerNewImportantItemAfterASilentBaseline() {
        val posted = shadowOf(app.context.getSystemService(NotificationManager::class.java))
        fun titles() = posted.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        fun sync() = runBlocking { TestListenableWorkerBuilder<FeedSyncWorker>(app.context).build().doWork() }
        val news = app.standIn.rows("news")
        news += newsRow("first", "Primera notícia important de la setmana", hoursAgo(1), "Important")
        // The first sync posts nothing even for an important item, because it only sets the
        // baseline of seen items.
        sync()
        assertEquals(emptyList<String>(), titles())

        news += newsRow("captain", "La Penya renova el seu capità fins al 2029", hoursAgo(0), "Important")
        news += newsRow("normal", "Entrenament obert a l'Olímpic dissabte", hoursAgo(0))
        sync()
        // Of the two new items only the important one is posted; the Normal one stays silent at
        // the default level.
        assertEquals(listOf("La Penya renova el seu capità fins al 2029"), titles())

        // The remote settings file turning notifications off suppresses the next sync's important
        // item.
        app.standIn.putFile("notification-settings.json", """{"notifications_enabled": false}""")
        news += newsRow("off", "Avís amb el commutador remot apagat", hoursAgo(0), "Important")
        sync()
        app.standIn.putFile("notification-settings.json", """{"notifications_enabled": true}""")
        NotificationPreferences(app.context).level = NotificationLevel.NONE
        news += newsRow("none", "Avís amb el nivell a cap", hoursAgo(0), "Important")
        sync()
        // Neither the remote switch nor the NONE level let a notice through, so only the earlier
        // notice exists.
        assertEquals(1, titles().size)
    }
}

/**
 * Clicks the first node with the text and then waits for idle, so the stored level and the work
 * scheduling have settled before the test reads them.
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.onNodeWithTextClick(text: String) {
    onNodeWithText(text).performClick()
    waitForIdle()
}

/**
 * Takes the first of all matching nodes, so a text shown in several places does not fail as a
 * single-node lookup would.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onNodeWithText(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text))[0]
