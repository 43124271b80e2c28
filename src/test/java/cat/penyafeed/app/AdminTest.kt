/*
 * Robolectric tests that drive the feed's admin flows through the UI and check the backend rows
 * the standIn records. AppRule supplies the context, the compose rule, the standIn and helpers for
 * launching, waiting and signing in. Most tests sign in before launch, so the feed starts in admin
 * mode. Revoking tokens on the standIn forces the refresh and session-loss paths.
 */
package cat.penyafeed.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val FIRST_TITLE = "Prèvia: la Penya visita Unicaja amb la rotació completa"
private const val SIGNING_TITLE = "La Penya tanca el fitxatge d'un base fins a final de temporada"

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @get:Rule val app = AppRule()

    private val backend get() = SupabaseBackend(app.context)
    /**
     * Editable text fields in composition order; index 0 and 1 are the first two fields of
     * whichever dialog is open.
     */
    private fun fields() = app.compose.onAllNodes(hasSetTextAction())
    /**
     * first throws if the standIn has no news row with that id, which fails the test.
     */
    private fun news(id: String) = app.standIn.rows("news").first { it.optString("id") == id }

    @Test fun signingInPutsTheFeedInAdminModeUntilSignOut() {
        app.launch()
        app.waitForText(FIRST_TITLE)
        app.waitForText("Admin").performClick()
        fields()[0].performTextReplacement(ADMIN)
        // A wrong password comes first, so the dialog must show the backend's error and still
        // accept a retry.
        fields()[1].performTextReplacement("wrong")
        app.waitForText("Entrar").performClick()
        app.waitForText("Invalid login credentials")
        fields()[1].performTextReplacement(PASSWORD)
        app.waitForText("Entrar").performClick()
        app.waitForText("Administrador: $ADMIN")
        app.waitForText("Tancar").performClick()
        // No reviews exist yet, so admin mode shows every item's verdict as pendent.
        app.waitForText("Valoració: pendent", substring = true)

        app.waitForText("Admin").performClick()
        app.waitForText("Sortir").performClick()
        app.waitForText("Tancar").performClick()
        // After sign-out, closing the dialog re-reads the session, which removes the Accepta
        // buttons.
        app.waitUntil { !app.isShown("Accepta") }
        assertFalse(backend.hasSession())
    }

    @Test fun aPublishedDraftIsInTheFeedAfterTheRefresh() {
        app.signIn()
        app.launch()
        app.waitForText("Admin").performClick()
        app.waitForText("Publicar")
        fields()[0].performTextReplacement("https://www.penya.com/noticies/renovacio")
        fields()[1].performTextReplacement("La Penya anuncia la renovació del seu capità")
        app.waitForText("Publicar").performClick()
        app.waitUntil { !app.isShown("Mode administrador") }
        app.waitForText("La Penya anuncia la renovació del seu capità")
        val row = app.standIn.rows("news").single { it.optString("title") == "La Penya anuncia la renovació del seu capità" }
        // Drafts published by the app get ids prefixed with manual-.
        assertTrue(row.getString("id").startsWith("manual-"))
    }

    @Test fun acceptingShowsTheVerdictAndALostSessionReopensTheLogin() {
        app.signIn()
        app.launch()
        app.waitForText(FIRST_TITLE)
        app.compose.onAllNodesWithText("Accepta")[0].performScrollTo().performClick()
        app.waitForText("Valoració: accepted")
        // single asserts that exactly one review was written; accepting also marks the news row as
        // published.
        val review = app.standIn.rows("news_reviews").single()
        assertEquals("accepted", review.getString("verdict"))
        assertTrue(news(review.getString("news_id")).getBoolean("published"))

        // With both tokens revoked no refresh can succeed, so the accept fails and the login
        // prompt opens.
        app.standIn.revokeAccessTokens()
        app.standIn.revokeRefreshTokens()
        app.compose.onAllNodesWithText("Accepta")[0].performScrollTo().performClick()
        app.waitForText("Identifica't com a administrador de Sempre Penya.")
        assertFalse(backend.hasSession())
    }

    @Test fun anEditorialEditReplacesTheItemAndARefusedSaveKeepsTheDialog() {
        app.signIn()
        app.launch()
        app.waitForText(FIRST_TITLE)
        app.compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(SIGNING_TITLE))
        val titleTop = app.top(SIGNING_TITLE)
        val edits = app.compose.onAllNodesWithText("Edita")
        // Picks the first Edita below the signing title, which is that card's own button because
        // each card puts Edita under its title.
        edits[edits.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top > titleTop }].performClick()
        app.waitForText("Afinar notícia")
        fields()[0].performTextReplacement("La Penya fitxa un base fins a final de temporada")
        // onLast takes the last node with that text, since the dialog is composed after the feed's
        // chips.
        app.compose.onAllNodesWithText("Partits").onLast().performClick()
        // The second field is a comment, stored in news_editorial_feedback as p_comment and not in
        // the news row.
        fields()[1].performTextReplacement("Titular massa llarg")
        app.waitForText("Desa").performClick()
        app.waitUntil { !app.isShown("Afinar notícia") }
        app.waitForText("La Penya fitxa un base fins a final de temporada")
        val row = news("news-fitxatge-base")
        assertEquals("La Penya fitxa un base fins a final de temporada" to "Partits", row.getString("title") to row.getString("section"))
        assertEquals("Titular massa llarg", app.standIn.rows("news_editorial_feedback").single().getString("p_comment"))

        app.standIn.revokeAccessTokens()
        app.standIn.revokeRefreshTokens()
        app.compose.onAllNodesWithText("Edita")[0].performScrollTo().performClick()
        app.waitForText("Desa").performClick()
        app.waitForText("Invalid Refresh Token: Refresh Token Not Found")
        // A refused save must leave the dialog open, showing the error.
        assertTrue(app.isShown("Afinar notícia"))
    }
}

@RunWith(RobolectricTestRunner::class)
class AdminSessionTest {
    @get:Rule val app = AppRule()

    private val item = FeedItem("news-previa-unicaja", "Prèvia", "Penya.com", "web_penya", "", "", "", "", "Partits", "", "noticia", "Normal", false, false)

    @Test fun anExpiredTokenIsRefreshedBeforeAWrite() {
        val backend = SupabaseBackend(app.context)
        app.signIn()
        val prefs = app.context.getSharedPreferences("bojos_penya_admin", 0)
        val first = prefs.getString("access_token", null)
        // expires_at is in epoch seconds; setting it ten seconds in the past forces a refresh
        // before the publish, so the stored access token must change.
        prefs.edit().putLong("access_token_expires_at", System.currentTimeMillis() / 1000 - 10).commit()
        runBlocking { backend.publish(ManualNewsDraft("", "Nota de l'administrador", "", "", "Altres", "", null, "Normal", false, false)) }.getOrThrow()
        assertNotEquals(first, prefs.getString("access_token", null))
        assertTrue(app.standIn.rows("news").any { it.optString("title") == "Nota de l'administrador" })
    }

    @Test fun aRejectedTokenIsRetriedOnceAndAFailedRefreshEndsTheSession() {
        val repository = RadarFeedbackRepository(app.context)
        app.signIn()
        // Only the access token is revoked, so the rejected write is retried once after a refresh
        // and succeeds.
        app.standIn.revokeAccessTokens()
        runBlocking { repository.review(item, "accepted") }.getOrThrow()
        assertEquals(1, app.standIn.rows("news_reviews").size)

        app.standIn.revokeAccessTokens()
        app.standIn.revokeRefreshTokens()
        // With both tokens revoked the retry fails and the session is dropped. The earlier
        // accepted review stays as the only row.
        assertTrue(runBlocking { repository.review(item, "rejected") }.isFailure)
        assertFalse(repository.hasSession())
        assertEquals("accepted", app.standIn.rows("news_reviews").single().getString("verdict"))
    }
}
