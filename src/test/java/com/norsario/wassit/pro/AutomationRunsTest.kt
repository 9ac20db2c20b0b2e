package com.norsario.wassit.pro

import host.ChromeCookies
import host.ChromeWebView
import host.SiteServer
import host.UiSide
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Both automation jobs end to end: method call in, pages driven in Chromium, activity result back as the reply. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChromeWebView::class, ChromeCookies::class], qualifiers = "w411dp-h800dp-xxhdpi")
class AutomationRunsTest {
    private val site = SiteServer()
    private val ui = UiSide(site)

    @After
    fun closeSite() = site.close()

    // A run's reply is [the activity's result as JSON text].
    private fun result(reply: String?) = JSONObject(JSONArray(reply).getString(0))

    @Test
    fun signInWaitsForTheUserAndAnswersWithTheProfileNameOnThePage() {
        val run = ui.load(File("stubs/calls/signin.json")).getJSONArray("calls").getJSONObject(0)

        assertEquals("""{"ok":true,"displayName":"alice"}""", result(ui.call(run)).toString())
    }

    @Test
    fun logoutExpiresTheSitesCookiesSoTheNextRunMeetsItsSignInPage() {
        val replies = ui.play(File("stubs/calls/signin.json"))

        assertEquals("done", result(replies[1]).getJSONArray("results").getJSONObject(0).getString("status"))
        assertEquals("[true]", replies[2])
        assertEquals("""{"platform":"standin","status":"skipped","reason":"login"}""", result(replies[3]).getJSONArray("results").getJSONObject(0).toString())
    }

    @Test
    fun cancelDuringSignInFinishesCancelled() {
        val run = ui.load(File("stubs/calls/signin.json")).getJSONArray("calls").getJSONObject(0)
        run.put("user", JSONArray("""[{"tap": "#user"}, {"type": "bob"}, {"cancel": true}]"""))

        assertEquals("""{"ok":false,"cancelled":true,"error":"cancelled"}""", result(ui.call(run)).toString())
    }

    @Test
    fun postingFillsEachTargetsPageAndEndsDoneWithThePostsUrl() {
        val results = result(ui.play(File("stubs/calls/post.json"))[0]).getJSONArray("results")

        for (i in 0..1) {
            assertEquals("done", results.getJSONObject(i).getString("status"))
            assertTrue(results.getJSONObject(i).getString("url").matches(Regex("${site.address}/p/[12]")))
        }
        val posts = site.posts.associateBy { it.getString("title") }
        for (post in posts.values) {
            assertEquals("First line\nSecond line", post.getString("caption"))
            assertEquals("""["photo1.jpg 25","photo2.jpg 25"]""", post.getJSONArray("files").toString())
        }
        // Site A's settings turn comments on and pick friends (the "when" block); Site B's leave both.
        assertEquals(listOf("true", "friends"), posts.getValue("Weekend trip").let { listOf(it["comments"], it["audience"]) })
        assertEquals(listOf("false", "everyone"), posts.getValue("Trip").let { listOf(it["comments"], it["audience"]) })
        assertEquals(listOf("Site A", "✓ Done", "Site B", "✓ Done"), ui.screen.subList(2, 6))
        assertTrue(ui.log.contains("  notification \"Posted 2/2\": ✓ Site A / ✓ Site B"))
    }

    @Test
    fun targetsLedToASecurityCheckOrSignInPageAreSkippedWhileTheOtherPosts() {
        val results = result(ui.play(File("stubs/calls/post-checks.json"))[0]).getJSONArray("results")

        assertEquals("done", results.getJSONObject(0).getString("status"))
        assertEquals("""{"platform":"standin","status":"skipped","reason":"bot"}""", results.getJSONObject(1).toString())
        assertEquals("""{"platform":"standin","status":"skipped","reason":"login"}""", results.getJSONObject(2).toString())
        assertEquals(1, site.posts.size)
        assertTrue(ui.log.contains("  notification \"Posted 1/3\": ✓ Site A / • Site B: security check / • Site C: sign in again"))
    }
}
