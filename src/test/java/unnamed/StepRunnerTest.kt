package unnamed

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.norsario.wassit.pro.AutomationActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/** A page that answers window.__wassit calls by name and opens the file chooser on a tap. */
@Implements(WebView::class)
class FakePage : ShadowWebView() {
    @RealObject lateinit var view: WebView

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        val call = script.substringAfterLast(";window.__wassit.")
        calls += "$url $call"
        val fn = call.substringBefore("(")
        val answer = if (fn == "checkpoint") "bot" in "$url" else page[fn]
        callback?.onReceiveValue(JSONArray().put(answer).toString().removeSurrounding("[", "]"))
    }

    @Implementation
    override fun setWebChromeClient(client: WebChromeClient?) {
        super.setWebChromeClient(client)
        view.setOnTouchListener { _, e ->
            if (e.action == MotionEvent.ACTION_UP) client!!.onShowFileChooser(view, { chosen = it?.toList() }, null)
            true
        }
    }

    companion object {
        val page = mapOf("fileInput" to JSONObject("{x:1,y:1,iw:1}"), "field" to true, "focus" to true, "click" to "ok")
        val calls = ArrayList<String>()
        var chosen: List<Uri>? = null
    }
}

/** FileProvider keeps the file roots of the first test's (temporary) data folder; forget them. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakePage::class])
class StepRunnerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val images = Array(3) { Uri.parse("content://x/$it") }

    @Before
    fun reset() {
        FakePage.calls.clear()
        FakePage.chosen = null
        forgetFileProviderRoots()
    }

    private fun idleUntil(done: () -> Boolean) = repeat(300) {
        if (!done()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun runner(settings: String, video: Boolean = false): StepRunner {
        val driver = PageDriver(AutomationWebView(app), "")
        driver.webView.webChromeClient = AutomationChromeClient(driver)
        val listener = ProgressListener(TextView(app), Robolectric.buildActivity(AutomationActivity::class.java).get())
        return StepRunner(driver, JSONObject(), JSONObject(settings), JSONObject().put("video", video), images, listener, ErrorHandler(0, null, 0))
    }

    private fun run(settings: String, step: String, video: Boolean = false) {
        val done = CoroutineScope(Dispatchers.Main).async { runner(settings, video).executeStep(JSONObject(step)) }
        idleUntil { done.isCompleted }
        runBlocking { done.await() }
    }

    @Test
    fun postingRunsEachRecipeAndSkipsSecurityPages() {
        val paths = JSONArray((1..3).map { File(app.filesDir, "p$it.jpg").apply { writeText("x") }.path })
        fun target(name: String, url: String, steps: String) = JSONObject().put("name", name).put("platform", name)
            .put("maxImages", 2).put("recipe", """{"steps":[{"do":"goto","url":"$url"},$steps]}""")
        val wait = """{"do":"waitFor","target":["#feed"]}"""
        val targets = JSONArray()
            .put(target("a", "https://a/new", """{"do":"upload","target":["input"]},""" +
                """{"do":"waitFor","target":["#late"],"timeout":1000,"optional":true},""" +
                """{"do":"click","target":["#post"]},{"do":"success","url":"a/new"}"""))
            .put(target("b", "https://b/login", wait))
            .put(target("c", "https://c/bot", wait))
        val job = JSONObject().put("media", JSONObject().put("video", false).put("paths", paths)).put("targets", targets)
        val intent = Intent(app, AutomationActivity::class.java).putExtra("job", job.toString())
        val activity = Robolectric.buildActivity(AutomationActivity::class.java, intent).setup().get()
        idleUntil { activity.isFinishing }

        val results = JSONObject(shadowOf(activity).resultIntent.getStringExtra("result")!!).getJSONArray("results")
        assertEquals("""{"platform":"a","status":"done","url":"https:\/\/a\/new"}""", results[0].toString())
        assertEquals("""{"platform":"b","status":"skipped","reason":"login"}""", results[1].toString())
        assertEquals("""{"platform":"c","status":"skipped","reason":"bot"}""", results[2].toString())
        assertEquals(listOf("p1.jpg", "p2.jpg"), FakePage.chosen!!.map { it.lastPathSegment })
        // A security page is tried four times before the target is skipped.
        assertEquals(4, FakePage.calls.count { it.startsWith("https://b/login exists") })
    }

    @Test
    fun whenStepsKeepTheirStepsOnlyIfEveryConditionHolds() {
        val steps = JSONArray(
            """[{"do":"a"},
            {"do":"when","media":"video","steps":[{"do":"video"}]},
            {"do":"when","media":"image","steps":[{"do":"image"}]},
            {"do":"when","setting":"mode","is":["a","b"],"steps":[{"do":"inList"}]},
            {"do":"when","setting":"mode","is":"a","steps":[{"do":"notIs"}]},
            {"do":"when","setting":"none","default":"d","is":"d","steps":[{"do":"byDefault"}]},
            {"do":"when","setting":"none","is":"","steps":[{"do":"unset"}]},
            {"do":"when","filled":"name","steps":[{"do":"when","filled":"blank","steps":[{"do":"blank"}]},{"do":"filled"}]}]"""
        )
        val settings = """{"settings":{"mode":"b","name":"n","blank":" "}}"""
        fun names(video: Boolean) = runner(settings, video).parseSteps(steps).map { it.getString("do") }
        assertEquals(listOf("a", "image", "inList", "byDefault", "filled"), names(false))
        assertEquals(listOf("a", "video", "inList", "byDefault", "filled"), names(true))
    }

    @Test
    fun placeholdersFillFromSettingsAndKeepUnknownKeys() {
        val full = runner("""{"title":"T","caption":"C\nD","settings":{"x":"1"},"options":{"o":"2"}}""")
        assertEquals("T|C\nD|1|2||{{other}}", full.fillPlaceholders("{{title}}|{{ caption }}|{{set.x}}|{{option.o}}|{{set.none}}|{{other}}"))
        assertEquals("<First>", runner("""{"caption":"  First \nsecond"}""").fillPlaceholders("<{{title}}>"))
        assertEquals("Video", runner("{}").fillPlaceholders("{{title}}"))
    }

    @Test
    fun titleStepCollapsesWhitespaceAndTruncates() {
        run("""{"title":"  My\n\tbig   title ","titleMax":8}""", """{"do":"title","target":["#t"]}""")
        assertTrue(FakePage.calls.toString(), FakePage.calls.any { it.endsWith("insert(\"My big t\")") })
    }

    @Test
    fun uploadTakesOneFileForVideoOrFirstAndNeverNone() {
        fun chosen(settings: String, step: String, video: Boolean): Int {
            run(settings, """{"do":"upload","target":["input"]$step}""", video)
            return FakePage.chosen!!.size
        }
        assertEquals(1, chosen("{}", "", true))
        assertEquals(1, chosen("{}", ""","first":true""", false))
        assertEquals(1, chosen("""{"maxImages":0}""", "", false))
    }
}
