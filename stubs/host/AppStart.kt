package host

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.norsario.wassit.pro.AutomationActivity
import com.norsario.wassit.pro.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.nio.ByteBuffer

/**
 * The start, standing in for launching the app on a phone: runs it under Robolectric with the
 * stand-ins and plays a file of method calls (see UiSide).
 * mvn -q test -Dtest=AppStart -Dcalls=stubs/calls/native.json (a phone screen 411 dp wide at density 3)
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChromeWebView::class, ChromeCookies::class], qualifiers = "w411dp-h800dp-xxhdpi")
class AppStart {
    @Test
    fun start() = SiteServer().use { site ->
        UiSide(site, echo = true).play(File(System.getProperty("calls") ?: error("name a call file: -Dcalls=stubs/calls/NAME.json")))
        site.posts.forEach { println("site got post $it") }
    }
}

/**
 * Stands in for the app's UI side (the Dart code, not here) and for Android around it: starts the
 * manifest's launcher activity, sends method calls through the engine's FlutterJNI, prints each
 * reply and what the app asked Android to do (started intents, notifications). For a "run" it
 * starts AutomationActivity with the intent MainActivity sent, plays the user's actions on its page,
 * and hands its result back to MainActivity.
 */
class UiSide(private val site: SiteServer, private val echo: Boolean = false) {
    private val app = RuntimeEnvironment.getApplication()
    val main = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).get() as MainActivity
    /** Every line printed (to stdout when echo is on). */
    val log = ArrayList<String>()
    /** The texts the last run's activity showed when it finished. */
    var screen = listOf<String>()
    private val notificationsPrinted = HashSet<Notification>()

    private fun launch(intent: Intent) =
        Robolectric.buildActivity(javaClass.classLoader!!.loadClass(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()

    private fun print(line: String) {
        log.add(line)
        if (echo) println(line)
    }

    /** A call file with {{site}} and {{cache}} filled in. */
    fun load(file: File) = JSONObject(file.readText().replace("{{site}}", site.address).replace("{{cache}}", app.cacheDir.path))

    /** Installs the file's packages, writes its files under the cache dir, sends its calls; answers the replies. */
    fun play(file: File): List<String?> {
        val calls = load(file)
        val install = calls.optJSONArray("install") ?: JSONArray()
        for (i in 0 until install.length()) shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = install.getString(i) })
        val files = calls.optJSONArray("files") ?: JSONArray()
        for (i in 0 until files.length()) File(app.cacheDir, files.getString(i)).writeText("stand-in image ${files.getString(i)}")
        val list = calls.getJSONArray("calls")
        return (0 until list.length()).map { call(list.getJSONObject(it)) }
    }

    // "job" and "recipe" objects travel as their JSON text, as the UI side sends them.
    private fun encoded(value: Any?): Any? = when (value) {
        is JSONObject -> JSONObject().also { copy ->
            value.keys().forEach { key ->
                val item = encoded(value.get(key))
                copy.put(key, if (key == "job" || key == "recipe") item.toString() else item)
            }
        }
        is JSONArray -> JSONArray().also { copy -> for (i in 0 until value.length()) copy.put(encoded(value.get(i))) }
        else -> value
    }

    fun call(call: JSONObject): String? {
        val channel = call.getString("channel")
        val method = call.getString("method")
        val message = JSONObject().put("method", method).put("args", encoded(call.optJSONObject("args") ?: JSONObject()))
        var reply: String? = null
        var replied = false
        main.engine.flutterJNI.sendFromDart(channel, ByteBuffer.wrap(message.toString().toByteArray())) {
            reply = it?.let { bytes -> Charsets.UTF_8.decode(bytes).toString() }
            replied = true
        }
        if (method == "run" && !replied) run(call.optJSONArray("user") ?: JSONArray())
        runUntil { replied }
        print("$channel $method -> $reply")
        reportAndroid()
        return reply
    }

    // Prints the activities the app started, oldest first, and the notifications it posted since last
    // time, one that replaced another under the same id included.
    private fun reportAndroid() {
        val started = ArrayList<Intent>()
        while (true) started.add(0, shadowOf(app).nextStartedActivity ?: break)
        started.forEach { print("  started " + describe(it)) }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        for (n in notifications.filter { notificationsPrinted.add(it) }) {
            val text = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().replace("\n", " / ")
            print("  notification \"${n.extras.getString(Notification.EXTRA_TITLE)}\": $text")
        }
    }

    private fun describe(intent: Intent) = buildString {
        intent.action?.let { append("action=$it ") }
        intent.component?.let { append("component=${it.className} ") }
        intent.data?.let { append("data=$it ") }
        intent.type?.let { append("type=$it ") }
        intent.`package`?.let { append("package=$it ") }
        intent.extras?.let { extras ->
            extras.keySet().sorted().forEach { key ->
                val value = extras.get(key).let { if (it is Array<*>) it.toList() else it }
                append("$key=${if (value is String && value.length > 100) value.take(100) + "..." else value} ")
            }
        }
        intent.clipData?.let { clip -> append("clip=" + (0 until clip.itemCount).map { clip.getItemAt(it).uri }) }
    }.trim()

    private fun run(user: JSONArray) {
        val started = shadowOf(main).nextStartedActivityForResult
        reportAndroid()
        val controller = launch(started.intent)
        val activity = controller.get() as AutomationActivity
        for (i in 0 until user.length()) act(activity, user.getJSONObject(i))
        runUntil { activity.isFinishing }
        reportAndroid()
        screen = texts(activity.window.decorView)
        print("  screen: $screen")
        controller.pause().stop().destroy()
        shadowOf(main).receiveResult(started.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    // The user waits for the page to load, then taps an element ({"tap": css}), types ({"type":
    // text}), taps the activity's Cancel button ({"cancel": true}) or presses Back ({"back": true}).
    private fun act(activity: AutomationActivity, action: JSONObject) {
        val page = activity.webViews[0]
        runUntil { page.url?.startsWith("http") == true && !Chromium.busy() }
        when {
            action.has("tap") -> {
                val (x, y) = locate(page, action.getString("tap"))
                val time = SystemClock.uptimeMillis()
                page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
                page.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
            }
            action.has("type") -> KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                .getEvents(action.getString("type").toCharArray()).forEach { page.dispatchKeyEvent(it) }
            action.optBoolean("cancel") -> activity.cancelButton.performClick()
            action.optBoolean("back") -> activity.onBackPressed()
        }
        runUntil { !Chromium.busy() }
    }

    // Where the user sees an element: its centre in view px.
    private fun locate(page: WebView, css: String): Pair<Float, Float> {
        var answer: String? = null
        page.evaluateJavascript("(function () { var box = document.querySelector(${JSONObject.quote(css)}).getBoundingClientRect();" +
            " return [box.left + box.width / 2, box.top + box.height / 2, innerWidth]; })()") { answer = it }
        runUntil { answer != null }
        val point = JSONArray(answer)
        val scale = page.width / point.getDouble(2)
        return (point.getDouble(0) * scale).toFloat() to (point.getDouble(1) * scale).toFloat()
    }
}
