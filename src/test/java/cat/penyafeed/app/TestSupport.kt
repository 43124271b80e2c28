package cat.penyafeed.app

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cat.penyafeed.standin.SupabaseStandIn
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * Per test: a fresh stand-in server (unless serve is false), WorkManager's test instance, and the
 * app's process-wide objects put back as a new process has them. MainActivity starts on launch().
 */
class AppRule(private val serve: Boolean = true) : TestRule {
    val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var standIn: SupabaseStandIn
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Signs in as the stand-in's admin, as the admin dialog does; the session is stored for the app. */
    fun signIn() = runBlocking { SupabaseBackend(context).signIn(ADMIN, PASSWORD) }.getOrThrow()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    fun isShown(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** The top of the one node that shows the text, to compare the order of items on screen. */
    fun top(text: String): Float = compose.onAllNodesWithText(text).fetchSemanticsNodes().single().boundsInRoot.top

    fun waitForText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(15_000) { isShown(text, substring) }
        return compose.onNodeWithText(text, substring)
    }

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000, condition)

    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            newProcess()
            WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            HostNetwork.allowPatch()
            standIn = SupabaseStandIn()
            if (serve) standIn.start()
            try {
                base.evaluate()
            } finally {
                scenarios.forEach { it.close() }
                if (serve) runCatching { standIn.stop() }
            }
        }
    }, description)

    /** Puts the app's process-wide objects back as a newly started process has them. */
    fun newProcess() {
        setStatic(UpdateChecker::class.java, "checkedThisProcess", false)
        setStatic(FeedTaxonomyConfig::class.java, "sections", getStatic(FeedTaxonomyConfig::class.java, "defaults"))
        listOf(AppMetricsTracker::class.java, InstallationTracker::class.java).forEach { (getStatic(it, "pending") as MutableSet<*>).clear() }
    }

    private fun getStatic(type: Class<*>, name: String): Any? = type.getDeclaredField(name).apply { isAccessible = true }.get(null)

    private fun setStatic(type: Class<*>, name: String, value: Any?) = type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
}

const val ADMIN = "admin@penyafeed.cat"
const val PASSWORD = "penya-admin-1930"

/** A tall screen keeps every item composed; no dialog with a text field runs at this size (Robolectric issue 8460). */
const val TALL_SCREEN = "w411dp-h1400dp"

fun iso(millis: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

fun hoursAgo(hours: Long): String = iso(System.currentTimeMillis() - hours * 3_600_000)

/** A published news row as the backend's news table holds it. */
fun newsRow(id: String, title: String, publishedAt: String, importance: String = "Normal", section: String = "Partits"): JSONObject =
    JSONObject().put("id", id).put("title", title).put("source", "Penya.com").put("source_id", "web_penya").put("context", "")
        .put("url", "https://www.penya.com/noticies/$id").put("published_at", publishedAt).put("detected_at", publishedAt)
        .put("section", section).put("tag", "").put("type", "noticia").put("importance", importance).put("published", true)
