package host

import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands in for the WebView's cookie store, which on a phone is the browser's own: a shadow of
 * android.webkit.CookieManager whose instance reads and writes the cookies of the headless Chromium
 * that the ChromeWebView pages live in, through a blank tab of its own, so it works with no page
 * open. getCookie answers what Chromium would send to the URL; setCookie sets a cookie there as a
 * Set-Cookie header would (Max-Age, Domain, Path), and a Max-Age of 0 or less removes it. flush and
 * the accept settings stay Robolectric's: Chromium keeps and accepts cookies itself. Use it with
 * ChromeWebView in @Config(shadows = [ChromeWebView::class, ChromeCookies::class]).
 */
@Implements(CookieManager::class)
class ChromeCookies {
    companion object {
        private val session by lazy {
            val target = Chromium.ask("Target.createTarget", JSONObject().put("url", "about:blank")).getString("targetId")
            Chromium.ask("Target.attachToTarget", JSONObject().put("targetId", target).put("flatten", true)).getString("sessionId")
        }

        private val store = object : RoboCookieManager() {
            override fun getCookie(url: String): String? {
                val cookies = Chromium.ask("Network.getCookies", JSONObject().put("urls", JSONArray(listOf(url))), session).getJSONArray("cookies")
                return (0 until cookies.length()).map { cookies.getJSONObject(it) }
                    .joinToString("; ") { it.getString("name") + "=" + it.getString("value") }.ifEmpty { null }
            }

            override fun setCookie(url: String, value: String) {
                val parts = value.split(";").map { it.trim() }
                val cookie = JSONObject().put("url", url).put("name", parts[0].substringBefore("=")).put("value", parts[0].substringAfter("=", ""))
                for (part in parts.drop(1)) {
                    val attribute = part.substringAfter("=", "")
                    when (part.substringBefore("=").lowercase()) {
                        "domain" -> cookie.put("domain", attribute)
                        "path" -> cookie.put("path", attribute)
                        // Chromium drops a cookie whose expiry has passed, and the one it replaces.
                        "max-age" -> cookie.put("expires", System.currentTimeMillis() / 1000.0 + attribute.toLong())
                    }
                }
                Chromium.ask("Network.setCookie", cookie, session)
            }
        }

        @Implementation
        @JvmStatic
        fun getInstance(): CookieManager = store
    }
}
