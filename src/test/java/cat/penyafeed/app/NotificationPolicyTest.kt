/*
 * Unit tests of NotificationPolicy's pure decisions at a fixed instant, with no Android runner.
 * canNotify weighs the seen ids and keys, the chosen level, a global switch, a silent-sync flag
 * and the clock. Each case changes one input from a passing default.
 */
package cat.penyafeed.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificationPolicyTest {
    /**
     * The fixed clock is 12:00 UTC. The !! holds because this plain Z form must parse.
     */
    private val now = NotificationPolicy.publishedMillis("2026-12-15T12:00:00Z")!!

    /**
     * Builds an item published minutesAgo before now, with a URL derived from the id unless one is
     * given.
     */
    private fun item(id: String = "n1", minutesAgo: Long = 10, importance: String = "Important", url: String = "https://penya.com/$id") =
        FeedItem(id, "Títol", "Penya.com", "web_penya", "", url, iso(now - minutesAgo * 60_000), "", "Partits", "", "noticia", importance, false, false)

    private fun allowed(item: FeedItem, level: NotificationLevel = NotificationLevel.IMPORTANT, seenIds: Set<String> = emptySet(), seenKeys: Set<String> = emptySet()) =
        NotificationPolicy.canNotify(item, seenIds, seenKeys, level, globalEnabled = true, silentSync = false, nowMillis = now)

    @Test fun timestampsParseWithFractionsAndOffsetsAndOthersFallBack() {
        // 13:00:00.123456+01:00 is 12:00:00.123 UTC, so the result is now + 123; digits past the
        // milliseconds are dropped.
        assertEquals(now + 123, NotificationPolicy.publishedMillis("2026-12-15T13:00:00.123456+01:00"))
        // A value without T, seconds or zone does not parse.
        assertNull(NotificationPolicy.publishedMillis("2026-12-15 12:00"))
        // The Z instant is shown as 13:00, one hour ahead of UTC, while a time with no zone is
        // shown as written.
        assertEquals("2026-12-15 13:00", LocalFeedTime.format("2026-12-15T12:00:00Z"))
        assertEquals("2026-12-15 12:00", LocalFeedTime.format("2026-12-15T12:00"))
    }

    @Test fun aSeenIdOrKeyBlocksTheNotice() {
        assertTrue(allowed(item()))
        assertFalse(allowed(item(), seenIds = setOf("n1")))
        // A different id with the same URL is still blocked, because the seen key is url: followed
        // by the exact URL, trailing slash included.
        assertFalse(allowed(item(id = "other", url = "https://penya.com/n1/"), seenKeys = setOf("url:https://penya.com/n1/")))
    }

    @Test fun onlyItemsWithinTheAgeWindowNotify() {
        // One minute past 24 hours is too old. Four minutes ahead is accepted but six minutes
        // ahead is not, so slight clock skew is tolerated.
        assertFalse(allowed(item(minutesAgo = 24 * 60 + 1)))
        assertTrue(allowed(item(minutesAgo = -4)))
        assertFalse(allowed(item(minutesAgo = -6)))
    }

    @Test fun theLevelAndTheSwitchesDecide() {
        assertFalse(allowed(item(importance = "Normal")))
        // alta counts as important at the default IMPORTANT level, while Normal needs ALL.
        assertTrue(allowed(item(importance = "alta")))
        assertTrue(allowed(item(importance = "Normal"), level = NotificationLevel.ALL))
        assertFalse(allowed(item(), level = NotificationLevel.NONE))
        assertFalse(NotificationPolicy.canNotify(item(), emptySet(), emptySet(), NotificationLevel.ALL, globalEnabled = false, silentSync = false, nowMillis = now))
        assertFalse(NotificationPolicy.canNotify(item(), emptySet(), emptySet(), NotificationLevel.ALL, globalEnabled = true, silentSync = true, nowMillis = now))
        // An unknown stored value falls back to IMPORTANT.
        assertEquals(NotificationLevel.IMPORTANT, NotificationLevel.fromStored("unknown"))
    }
}
