/*
 * Runs a JSON script of browser steps against a PageDriver and returns a URL that the steps read
 * from the page, or null if none did. runSteps first installs the script's checkpoints and
 * allowed-URL filters on the driver, then flattens conditional "when" blocks through parseSteps.
 * It then runs each step through executeStep, reporting progress before each one. Step strings go
 * through fillPlaceholders, and values come from the settings object, including its nested
 * "settings" map read by getSetting.
 */
package unnamed

import android.net.Uri
import java.util.regex.Pattern
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * מריץ את שלבי הסקריפט דרך ה-PageDriver.
 */
class StepRunner(
    val pageController: PageDriver,
    val script: JSONObject,
    @JvmField val settings: JSONObject,
    options: JSONObject,
    val images: Array<Uri>,
    val progressListener: ProgressListener,
    val errorHandler: ErrorHandler
) {
    /**
     * org.json getBoolean throws if "video" is absent, so options must always carry this flag; it
     * chooses media branches and the upload count.
     */
    val isVideo = options.getBoolean("video")

    // ─── ממלא {{...}} ────────────────────────────────────
    fun fillPlaceholders(s: String): String {
        // Matches {{key}} with optional inner spaces and a dotted word key, so "Hi {{ caption }}!"
        // with caption "x" becomes "Hi x!".
        val re = Pattern.compile("\\{\\{\\s*([\\w.]+)\\s*\\}\\}")
        val m = re.matcher(s)
        if (!m.find()) return s
        val sb = StringBuilder(s.length)
        var last = 0
        do {
            sb.append(s, last, m.start())
            // Text between matches is copied verbatim, so a string with no match is returned
            // unchanged by the early exit above.
            when (m.group(1)) {
                "title" -> {
                    // An empty title falls back to the caption's trimmed first line, then to
                    // "Video"; unlike the "title" step, this does not collapse whitespace or apply
                    // titleMax.
                    val t = settings.optString("title").takeIf { it.isNotEmpty() }
                        ?: settings.optString("caption").lineSequence().firstOrNull()?.trim().orEmpty()
                    sb.append(t.takeIf { it.isNotEmpty() } ?: "Video")
                }
                "caption" -> sb.append(settings.optString("caption"))
                // Setting and option keys resolve through SwitchFunction; other keys stay as written.
                else -> if (m.group(1).startsWith("set.") || m.group(1).startsWith("option.")) {
                    // The regex is searched again from this match's start, so the MatchResult
                    // handed to SwitchFunction is this same placeholder.
                    sb.append(SwitchFunction(3, this).invoke(re.toRegex().find(s, m.start())))
                } else sb.append(m.group())
            }
            // Advancing last to the match end drops the placeholder text itself and resumes
            // copying after it.
            last = m.end()
        } while (m.find())
        sb.append(s, last, s.length)
        return sb.toString()
    }

    // ─── פרסור שלבים (כולל when) ─────────────────────────
    fun parseSteps(steps: JSONArray): ArrayList<JSONObject> {
        val out = ArrayList<JSONObject>()
        // Each step may expand to zero or more steps, because "when" blocks are inlined
        // recursively in script order.
        for (i in 0 until steps.length()) out += expandStep(steps.getJSONObject(i))
        return out
    }

    private fun expandStep(st: JSONObject): Collection<JSONObject> {
        // A "when" block's media, setting and filled conditions must all pass; the first one that
        // fails yields an empty list.
        if (st.getString("do") == "when") {
            val media = st.optString("media").takeIf { it.isNotEmpty() }
            if (media != null) {
                val mediaIsVideo = media == "video"
                // For example, media "video" in an image run (isVideo false) skips the whole
                // block.
                if (mediaIsVideo != isVideo) return emptyList()
            }
            val setting = st.optString("setting").takeIf { it.isNotEmpty() }
            if (setting != null) {
                // A missing setting falls back to the step's "default"; with neither, the step is skipped.
                val value = getSetting(setting)
                    ?: st.optString("default").takeIf { it.isNotEmpty() }
                    ?: return emptyList()
                // "is" may be a single string or an array of allowed values; with neither, the
                // list holds only an empty string, which a non-empty value never equals.
                val `is` = st.optJSONArray("is")
                    ?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                    ?: listOf(st.optString("is"))
                if (value !in `is`) return emptyList()
            }
            // "filled" requires the named setting to exist and hold non-whitespace text.
            val filled = st.optString("filled").takeIf { it.isNotEmpty() }
            if (filled != null) {
                val value = getSetting(filled)
                if (value == null || value.isBlank()) return emptyList()
            }
            // Nested steps go back through parseSteps, so "when" blocks can nest to any depth.
            return parseSteps(st.getJSONArray("steps"))
        } else {
            return listOf(st)
        }
    }

    fun expandAll(arr: JSONArray?): ArrayList<String>? =
        arr?.let { ArrayList((0 until it.length()).map { i -> fillPlaceholders(arr.getString(i)) }) }

    // ─── הרצת הסקריפט ─────────────────────────────────────
    suspend fun runSteps(): String? {
        // Checkpoints and URL filters are set before any step runs, so the driver already has them
        // on the first navigation.
        pageController.checkpoints = script.optJSONArray("checkpoints") ?: JSONArray()
        pageController.securityUrlFilters = expandAll(script.optJSONArray("allowUrls"))?.map { UrlFilter(it) } ?: emptyList()

        var finalUrl: String? = null
        val steps = parseSteps(script.getJSONArray("steps"))
        // Progress reports the index and size of the flattened list, not of the raw script array.
        for ((idx, st) in steps.withIndex()) {
            progressListener.onStep(st.getString("do"), idx, steps.size)

            var attempt = 0
            // A ScriptException is retried after handleError, up to three times: attempts 0 to 2
            // retry and attempt 3 rethrows, so a step runs at most four times.
            do {
                try {
                    val v = executeStep(st)
                    if (v != null) finalUrl = v
                    break
                } catch (e: ScriptException) {
                    if (attempt >= 3) throw e
                    errorHandler.handleError(e.message.orEmpty())
                    attempt++
                } catch (t: StepRetryException) {
                    // A StepRetryException is not retried; it is ignored for steps flagged
                    // "optional" and otherwise aborts the whole run.
                    if (st.optBoolean("optional")) break
                    throw t
                }
            } while (true)
        }
        return finalUrl
    }

    suspend fun executeStep(st: JSONObject): String? {
        // A missing, zero or negative "timeout" uses the step's own default in milliseconds.
        fun timeoutOr(def: Long): Long = st.optLong("timeout", 0).takeIf { it > 0 } ?: def
        when (st.getString("do")) {
            "click" -> {
                // The click is skipped entirely when the skipIf selectors report an existing
                // element.
                if (expandAll(st.optJSONArray("skipIf"))?.let { pageController.elementExists(it, false) } == true) {
                    return null
                }
                val target = expandAll(st.getJSONArray("target"))!!
                val timeout = st.optLong("timeout", 0).takeIf { it > 0 } ?: 30_000L
                if (st.optBoolean("tap")) pageController.tapElement(target, timeout)
                else pageController.clickElement(target, timeout)
            }
            "toggle" -> {
                val current = getSetting(st.getString("setting")) ?: st.optString("default", "off")
                // Only the exact value "on" counts as enabled; a missing setting defaults to
                // "off", so with "invert" true the desired state is true.
                val targetState = current == "on"
                // The desired state follows the setting; "invert" flips it.
                val desired = targetState != st.optBoolean("invert")
                val confirm = expandAll(st.optJSONArray("confirm"))
                pageController.switchToggle(
                    expandAll(st.getJSONArray("target"))!!,
                    desired,
                    timeoutOr(20_000),
                    confirm
                )
            }
            "sleep" -> {
                delay(st.getLong("ms"))
            }
            "caption" -> {
                pageController.typeText(
                    expandAll(st.getJSONArray("target"))!!,
                    settings.optString("caption"),
                    timeoutOr(60_000),
                    replaceMode = st.optBoolean("clear", false)
                )
            }
            "title" -> {
                // Title falls back to the caption's first line, then to "Video".
                var title = settings.optString("title").trim()
                if (title.isEmpty()) title = settings.optString("caption").lineSequence().firstOrNull()
                    ?.trim().orEmpty()
                if (title.isEmpty()) title = "Video"
                // Runs of whitespace, including newlines and tabs, collapse to one space, so "My
                // long\ttitle" becomes "My long title".
                title = Pattern.compile("\\s+").matcher(title).replaceAll(" ")
                // Length is capped after collapsing, with a default of 100 characters; the title
                // step clears the field by default, unlike caption and type.
                val maxLen = settings.optInt("titleMax", 100)
                title = title.take(maxLen)
                pageController.typeText(
                    expandAll(st.getJSONArray("target"))!!, title,
                    timeoutOr(60_000),
                    replaceMode = st.optBoolean("clear", true)
                )
            }
            "type" -> {
                pageController.typeText(
                    expandAll(st.getJSONArray("target"))!!,
                    fillPlaceholders(st.getString("text")),
                    timeoutOr(30_000),
                    replaceMode = st.optBoolean("clear", false)
                )
            }
            "upload" -> {
                val target = expandAll(st.optJSONArray("target"))
                val trigger = expandAll(st.optJSONArray("trigger"))
                // Video runs, or steps flagged "first", upload one file; otherwise maxImages,
                // default 10, is raised to at least 1, so 0 still uploads one image.
                val files = if (isVideo || st.optBoolean("first")) {
                    images.take(1)
                } else {
                    images.take(maxOf(1, settings.optInt("maxImages", 10)))
                }.toTypedArray()
                pageController.uploadFile(target, trigger, files, timeoutOr(45_000))
            }
            "waitFor" -> {
                pageController.waitForElement(
                    expandAll(st.getJSONArray("target"))!!, timeoutOr(60_000)
                )
            }
            "waitGone" -> {
                pageController.waitForElementGone(
                    expandAll(st.getJSONArray("target"))!!, timeoutOr(900_000)
                )
            }
            "goto" -> {
                pageController.navigate(fillPlaceholders(st.getString("url")))
            }
            "readUrl" -> {
                val fromLoc = st.optString("fromLocation").takeIf { it.isNotEmpty() }
                if (fromLoc != null) {
                    val loc = pageController.getCurrentUrl()
                    // fromLocation is a regex searched anywhere in the current URL; on a match the
                    // whole URL is returned, not the matched part.
                    val re = Pattern.compile(fromLoc)
                    return if (re.matcher(loc).find()) loc else null
                }
                val target = expandAll(st.optJSONArray("target")) ?: return null
                val v = if (st.has("attr")) {
                    pageController.getAttribute(target, st.getString("attr"))
                } else {
                    pageController.getText(target)
                }
                // Text or attribute values count only if they start with "http"; anything else
                // yields null, and runSteps keeps the earlier URL.
                return v?.takeIf { it.startsWith("http") }
            }
            "success" -> {
                // Waits until the success condition holds, then returns the current URL
                // only if a url filter is set and matches it.
                val filterSrc = st.optString("url").takeIf { it.isNotEmpty() }
                // SuccessCondition receives the same filter, the runner, and the expanded target
                // and gone selectors; the wait defaults to 900000 ms, which is 15 minutes.
                val filter = filterSrc?.let { UrlFilter(it) }
                val condition = SuccessCondition(
                    urlFilter = filter,
                    stepRunner = this@StepRunner,
                    targets = expandAll(st.optJSONArray("target")),
                    gone = expandAll(st.optJSONArray("gone"))
                )
                pageController.waitForCondition(
                    timeoutOr(900_000), "waiting for the site to confirm the post", condition
                )
                return if (filter != null && filter.matches(pageController.getCurrentUrl())) {
                    pageController.getCurrentUrl()
                } else {
                    null
                }
            }
            else -> { /* דילוג על שלב לא מוכר */ }
        }
        // Steps that produce no URL, including unknown "do" values, return null, which leaves the
        // run's final URL unchanged.
        return null
    }

    fun getSetting(key: String): String? {
        // Settings live in a nested "settings" object; a missing object, a missing key or an empty
        // string all yield null.
        val map = settings.optJSONObject("settings") ?: return null
        return map.optString(key).takeIf { it.isNotEmpty() }
    }
}
