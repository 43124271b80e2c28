// The host's part for a person's run (README): starts the Supabase stand-in, launches MainActivity
// under Robolectric, lets the first refresh finish, prints what the feed screen shows and writes a
// screenshot of it to target/feed-screen.png. Not part of the test suite; run by name.
package cat.penyafeed.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import cat.penyafeed.standin.SupabaseStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        HostNetwork.allowPatch()
        val standIn = SupabaseStandIn().start()
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                scenario.onActivity { activity ->
                    val cache = File(activity.filesDir, "feed_cache_v051.json")
                    runCatching { compose.waitUntil(20_000) { cache.exists() } }
                }
                compose.waitForIdle()
                println("Feed screen:\n" + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n") { "  $it" })
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File("target/feed-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screenshot: target/feed-screen.png")
            }
        } finally {
            standIn.stop()
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
