/*
 * Checks the jobs the app runs on launch beside the feed itself. These are an update prompt driven
 * by latest.json in public storage, install and first-open counts sent once per version, and a
 * section taxonomy taken from the server and cached for a start without network. app.newProcess
 * resets the process-wide flags between two launches, while stored preferences and files remain,
 * so a second launch behaves like a restart of the same installation.
 */
package cat.penyafeed.app

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Runs at the default screen size rather than TALL_SCREEN, which matters for the dialogs these
 * tests open.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchJobsTest {
    @get:Rule val app = AppRule()

    /**
     * Writes latest.json into storage with the given version code. These tests treat 66 as the
     * installed build, as in the preference keys below, so 67 is newer and 66 is current.
     */
    private fun latest(code: Int) = app.standIn.putFile("latest.json", JSONObject().put("versionCode", code).put("versionName", "0.6.$code")
        .put("displayVersion", "0.6.$code").put("apkUrl", "https://penyafeed.supabase.co/storage/v1/object/public/app-downloads/penyafeed-$code.apk").toString())

    private fun launchAndRefresh() {
        app.launch()
        // A headline from the served news marks that the feed has loaded after launch.
        app.waitForText("Prèvia: la Penya visita Unicaja amb la rotació completa")
    }

    @Test fun aNewerReleaseOffersTheUpdateThatOpensItsApk() {
        latest(67)
        app.launch()
        // The prompt is a platform AlertDialog, not Compose, so it is found through
        // ShadowAlertDialog.
        app.waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Actualització disponible", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.compose.waitForIdle()
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        // The opened link is the release's APK URL with a source=app_update query added.
        assertEquals("https://penyafeed.supabase.co/storage/v1/object/public/app-downloads/penyafeed-67.apk?source=app_update", opened.dataString)
    }

    @Test fun theCurrentReleaseShowsNoPrompt() {
        latest(66)
        launchAndRefresh()
        // An absence cannot be waited for, so a fixed pause lets any background check finish
        // before asserting that no dialog exists.
        Thread.sleep(1000)
        app.compose.waitForIdle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun theFirstLaunchCountsOneInstallAndOneFirstOpen() {
        val installs = app.context.getSharedPreferences("sempre_penya_install_metrics", Context.MODE_PRIVATE)
        val events = app.context.getSharedPreferences("sempre_penya_release_metrics", Context.MODE_PRIVATE)
        launchAndRefresh()
        // The stored flags carry the version code 66 in their keys, so the counts are kept per
        // version.
        app.waitUntil { installs.getBoolean("install_counted_v2_66", false) && events.getBoolean("event_first_open_v66_app", false) }
        app.newProcess()
        launchAndRefresh()
        Thread.sleep(1000)
        // After a restart and a second launch the server still holds one install and one
        // first_open row, so neither is sent again for the same version.
        assertEquals(listOf(66), app.standIn.rows("app_installs").map { it.getInt("p_version_code") })
        assertEquals(listOf("first_open"), app.standIn.rows("app_release_events").map { it.getString("p_event") })
    }

    @Test fun theServersTaxonomyReplacesTheDefaultsAndIsCachedForTheNextStart() {
        // Mercat is given the colour value blau; the assertion below expects sectionColor to
        // return an empty string for it.
        val sections = JSONArray()
            .put(JSONObject().put("key", "Partits").put("label", "Partits i resultats").put("color", "#1D4ED8").put("subcategories", JSONArray(listOf("Prèvia", "Roda de premsa"))))
            .put(JSONObject().put("key", "Mercat").put("label", "Mercat").put("color", "blau"))
        app.standIn.rows("feed_taxonomy_config").single().put("config", JSONObject().put("sections", sections))
        // Signs in as admin before launch, so the Edita control opened below can list the server's
        // subcategories.
        app.signIn()
        launchAndRefresh()
        app.waitForText("Partits i resultats")
        assertEquals("#1D4ED8" to "", FeedPresentation.sectionColor("Partits") to FeedPresentation.sectionColor("Mercat"))
        app.compose.onAllNodesWithText("Edita")[0].performClick()
        app.waitForText("Roda de premsa")

        app.newProcess()
        // With the server stopped after a restart, the server's labels must come from the cache.
        // Lesions, which the server's sections omit, must stay absent.
        app.standIn.stop()
        app.launch()
        app.waitForText("Partits i resultats")
        assertFalse(app.isShown("Lesions"))
    }
}
