/*
 * Covers the feed screen in two setups. SampleFeedTest never starts the server, so the app shows
 * its bundled sample items; those items are first stored as favourites so retention keeps them
 * whatever the date. RefreshAndFavouritesTest serves news rows and checks four things: a refresh
 * replaces the list and writes the JSON cache in filesDir; a failed refresh keeps what is on
 * screen; a starred item older than 90 days survives the refresh on screen; and the same item
 * survives FeedSyncWorker, while an unstarred one of the same age is dropped in both paths.
 */
package cat.penyafeed.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * The four sample titles in the order the feed must show them, newest first. The tests pick items
 * by index here.
 */
private val sampleTitles = listOf(
    "Resum del partit de la final de la Supercopa",
    "La Penya guanya el Barça i aixeca la Supercopa",
    "Rumor: la Penya segueix un aler per al mercat d'hivern",
    "Baixa de tres setmanes per al pivot titular",
)

@Config(qualifiers = TALL_SCREEN)
@RunWith(RobolectricTestRunner::class)
class SampleFeedTest {
    // serve = false makes AppRule build the server object without starting it, so every request
    // fails and the bundled feed is what appears.
    @get:Rule val app = AppRule(serve = false)

    // Stored favourites keep the bundled items whatever today's date, as RetentionPolicy promises.
    private fun launchWithSampleFavourites() {
        val favorites = FavoriteRepository(app.context)
        // Each id is toggled once before launch, so the favourites are already stored when the
        // feed first loads.
        listOf("sample-supercopa", "sample-resum", "sample-rumor", "sample-lesio").forEach { favorites.toggle(it) }
        app.launch()
        app.waitForText(sampleTitles[0])
    }

    @Test fun firstLaunchShowsTheBundledFeedNewestFirstWithItsLinks() {
        launchWithSampleFavourites()
        // Comparing the tops with their sorted copy proves the titles run top to bottom in
        // newest-first order.
        val tops = sampleTitles.map { app.top(it) }
        assertEquals(tops.sorted(), tops)
        // The metadata line joins source, section and tag, then the local time, with the
        // separators shown.
        app.waitForText("YouTube Penya · Mèdia - Resum del partit · 2026-12-15 09:00").assertIsDisplayed()
        app.waitForText("Les millors accions de la final.").assertIsDisplayed()
        app.waitForText("Solobasket · Mercat - Rumor · 2026-12-13 19:00").assertIsDisplayed()
        app.waitForText("🎧 Escoltar →").assertIsDisplayed()
        app.waitForText("Llegir →", substring = true)
        // The video link must leave the app as a plain ACTION_VIEW intent carrying the item's URL,
        // which Robolectric records.
        app.waitForText("▶ Veure vídeo →").performClick()
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.youtube.com/watch?v=penya-supercopa", opened.dataString)
    }

    @Test fun sectionAndSourceChoicesNarrowTheList() {
        launchWithSampleFavourites()
        // Picking the Mercat section hides items of other sections. Tapping it again at the next
        // step brings them back.
        app.waitForText("Mercat").performClick()
        app.waitUntil { !app.isShown(sampleTitles[0]) }
        app.waitForText(sampleTitles[2]).assertIsDisplayed()
        app.waitForText("Mercat").performClick()
        app.waitForText(sampleTitles[0])
        // The source chip shows its item count. Selecting it leaves only that source's item,
        // hiding the others, including the one from the second title.
        app.waitForText("L'Esportiu (1)").performClick()
        app.waitUntil { !app.isShown(sampleTitles[2]) }
        app.waitForText(sampleTitles[3]).assertIsDisplayed()
        assertFalse(app.isShown(sampleTitles[1]))
    }
}

@Config(qualifiers = TALL_SCREEN)
@RunWith(RobolectricTestRunner::class)
class RefreshAndFavouritesTest {
    @get:Rule val app = AppRule()

    /**
     * The cache is read straight from disk, by the file name the app writes.
     */
    private val cache get() = File(app.context.filesDir, "feed_cache_v051.json")

    @Test fun refreshReplacesTheListAndCachesItAndAFailureKeepsIt() {
        // The row is added before launch so the very first fetch already includes it.
        app.standIn.rows("news") += newsRow("fresh", "La Penya presenta la nova samarreta", hoursAgo(1))
        app.launch()
        app.waitForText("La Penya presenta la nova samarreta")
        // Waiting for a sample title to vanish shows that the server's list replaced the bundled
        // one rather than being merged into it.
        app.waitUntil { !app.isShown(sampleTitles[0]) }
        assertTrue(cache.readText().contains("La Penya presenta la nova samarreta"))
        // A string present in the served data must not reach the cache, so the cache is not a raw
        // copy of every row.
        assertFalse(cache.readText().contains("news-esborrany"))
        // With the server stopped, the manual refresh must report the connection error while the
        // previously loaded item stays visible.
        app.standIn.stop()
        app.waitForText("Actualitza").performClick()
        app.waitForText("Connection refused", substring = true)
        app.waitForText("La Penya presenta la nova samarreta").assertIsDisplayed()
    }

    @Test fun aStarredItemSurvivesRetentionInRefreshAndInTheSyncWorker() {
        app.standIn.rows("news") += newsRow("kept", "Crònica del derbi contra el Barça", hoursAgo(2))
        app.launch()
        app.waitForText("Crònica del derbi contra el Barça")
        // Stars the first item's outline star and then checks that the repository holds exactly
        // that id.
        app.compose.onAllNodesWithText("☆")[0].performClick()
        app.waitForText("★")
        assertEquals(setOf("kept"), FavoriteRepository(app.context).ids())

        // The starred item and another grow older than the 90 days retention keeps.
        app.standIn.rows("news").first { it.getString("id") == "kept" }.put("published_at", hoursAgo(24 * 120))
        app.standIn.rows("news") += newsRow("old", "Una crònica antiga sense estrella", hoursAgo(24 * 120))
        app.waitForText("Actualitza").performClick()
        // Waits until the cache holds the yyyy-MM-dd part of the aged timestamp, proving that the
        // refresh with the older data was written. Only the date is compared, because hoursAgo is
        // evaluated again here.
        app.waitUntil { cache.readText().contains(hoursAgo(24 * 120).take(10)) }
        app.waitForText("Crònica del derbi contra el Barça").assertIsDisplayed()
        assertFalse(app.isShown("Una crònica antiga sense estrella"))

        // Deleting the cache means that whatever the worker leaves in it comes from its own run.
        cache.delete()
        val worker = TestListenableWorkerBuilder<FeedSyncWorker>(app.context).build()
        // The worker is built and run directly with runBlocking, so its result and its cache write
        // are complete before the assertions.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertTrue(cache.readText().contains("Crònica del derbi contra el Barça"))
        assertFalse(cache.readText().contains("Una crònica antiga sense estrella"))
    }
}
