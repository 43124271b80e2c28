/*
 * Drives the calendar and statistics screens through Compose UI checks under Robolectric, once
 * with the server running and once with it stopped before launch. Each test launches MainActivity,
 * taps a tab label and then waits for text before it asserts, because data arrives asynchronously
 * and waitForText polls for up to 15 seconds. Order on screen is checked by comparing the tops of
 * nodes. The tall-screen qualifier keeps every row composed, so rows that are off the visible area
 * can still be found.
 */
package cat.penyafeed.app

import android.app.Application
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@Config(qualifiers = TALL_SCREEN)
@RunWith(RobolectricTestRunner::class)
class CalendarAndStatsTest {
    @get:Rule val app = AppRule()

    /**
     * Passes only when the tops already rise in the order given, so the texts sit top to bottom as
     * listed. Equal tops also pass. app.top fails unless exactly one node shows each text.
     */
    private fun assertTopDown(vararg texts: String) {
        val tops = texts.map { app.top(it) }
        assertEquals(tops.sorted(), tops)
    }

    @Test fun calendarShowsTheServersVisibleGamesInOrderWithStatsOnlyWhereGiven() {
        app.launch()
        app.waitForText("Calendari").performClick()
        app.waitForText("Unicaja – Asisa Joventut")
        // Scrolls the list back to its first entry so the earliest game is composed and at the top
        // before positions are compared.
        app.compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        assertTopDown("Recoletas Salud San Pablo Burgos – Asisa Joventut", "Asisa Joventut – Bnei Penlink Herzliya", "Asisa Joventut – Monbus Obradoiro", "Unicaja – Asisa Joventut")
        assertFalse(app.isShown("Partit amistós ajornat"))
        val statsButtons = app.compose.onAllNodesWithText("🏀 Veure estadístiques del partit")
        // Two of the four listed games carry a stats link. The first match is the one whose page
        // the next assertion expects.
        assertEquals(2, statsButtons.fetchSemanticsNodes().size)
        statsButtons[0].performClick()
        // Robolectric records the started activity instead of opening a browser, and
        // nextStartedActivity hands back its Intent so the link can be compared.
        assertEquals("https://www.acb.com/partido/estadisticas/id/burgos-penya", shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.dataString)
        app.waitForText("Tornar a fils").performClick()
        app.waitForText("Fils")
    }

    @Test fun calendarFallsBackToTheLocalListWhenTheServerFails() {
        // With the server down before launch every request fails, so any calendar shown must come
        // from the app's own list.
        app.standIn.stop()
        app.launch()
        app.waitForText("Calendari").performClick()
        app.waitForText("Classificació ACB")
        app.compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Asisa Joventut – MoraBanc Andorra"))
        app.waitForText("Liga Endesa · J2")
    }

    @Test fun statsShowTheComputedRowsAndFollowTheFiltersAndSort() {
        app.launch()
        app.waitForText("Estadístiques").performClick()
        app.waitForText("Més columnes")
        app.waitForText("Arnau Soler")
        // Computed values such as minutes shown as mm:ss and one-decimal averages must all appear
        // before the order is checked.
        listOf("25:00", "18.0", "27.3", "20.0").forEach { app.waitForText(it) }
        assertTopDown("Arnau Soler", "Marc Vidal", "Jan Roca", "Pol Ferrer")

        // Choosing BCL narrows the summary to that competition's single game, and a player without
        // a row there drops out.
        app.waitForText("BCL").performClick()
        app.waitForText("Mitjanes temporada · 1 partit disponible")
        app.waitForText("16.0")
        assertFalse(app.isShown("Pol Ferrer"))

        app.waitForText("Totes").performClick()
        // Totes clears the competition filter and 1 limits the averages to the last game, which
        // the header text confirms.
        app.waitForText("1").performClick()
        app.waitForText("Mitjanes darrers 1 partits · 1 partit disponible")
        app.waitForText("-3.0")
        assertTopDown("Arnau Soler", "Marc Vidal", "Jan Roca", "Pol Ferrer")
        // Tapping the PTS header sorts by points descending, which the arrow marks and which swaps
        // the middle two rows.
        app.waitForText("PTS").performClick()
        app.waitForText("PTS ↓")
        assertTopDown("Arnau Soler", "Jan Roca", "Marc Vidal", "Pol Ferrer")
        app.waitForText("← Tornar").performClick()
        app.waitForText("Fils")
    }

    @Test fun statsShowTheErrorWhenTheServerFails() {
        // Unlike the calendar, statistics have no local list, so a failed load shows the error
        // text.
        app.standIn.stop()
        app.launch()
        app.waitForText("Estadístiques").performClick()
        app.waitForText("No s'han pogut carregar les estadístiques.")
    }
}
