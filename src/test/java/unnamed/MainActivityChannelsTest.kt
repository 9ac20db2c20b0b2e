package unnamed

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import com.norsario.wassit.pro.AutomationActivity
import com.norsario.wassit.pro.MainActivity
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityChannelsTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /** Sends a call as the UI side does; the getter returns the decoded reply ("none" until one comes). */
    private fun send(channel: String, method: String, args: JSONObject? = null): () -> String? {
        var reply: String? = "none"
        val msg = JSONObject().put("method", method).put("args", args).toString().toByteArray()
        activity.engine.flutterJNI.sendFromDart(channel, ByteBuffer.wrap(msg)) { r ->
            reply = r?.let { Charsets.UTF_8.decode(it).toString() }
        }
        return { reply }
    }

    private fun call(channel: String, method: String, args: JSONObject? = null) = send(channel, method, args)()

    private fun native(method: String, args: JSONObject?) = call("app/native", method, args)

    @Test
    fun runStartsAutomationAndAnswersWithItsResult() {
        val reply = send("app/automation", "run", JSONObject().put("job", "{}"))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7001, started.requestCode)
        assertEquals(AutomationActivity::class.java.name, started.intent.component!!.className)
        assertEquals("{}", started.intent.getStringExtra("job"))
        assertEquals("none", reply())

        assertEquals("""["busy","Already running",null]""", call("app/automation", "run", JSONObject()))

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("result", "{\"ok\":true}"))
        assertEquals("""["{\"ok\":true}"]""", reply())
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        assertNull(native("close", null))
        assertNull(call("app/automation", "stop"))
    }

    @Test
    fun openStartsAViewIntentForTheUrl() {
        assertEquals("[true]", native("open", JSONObject().put("url", "https://example.com/a")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://example.com/a"), started.data)
    }

    @Test
    fun installedKeepsRequestOrderAndDropsUnknownPackages() {
        for (name in listOf("b.app", "a.app")) shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = name })
        assertEquals("""[["a.app","b.app"]]""", native("installed", JSONObject().put("packages", JSONArray(listOf("a.app", "x.app", "b.app")))))
        assertEquals("[[]]", native("installed", JSONObject()))
    }

    @Test
    fun shareSendsFilesThroughTheFileProvider() {
        forgetFileProviderRoots()
        val files = listOf(activity.filesDir, activity.cacheDir, activity.filesDir).mapIndexed { i, dir ->
            File(dir, "m$i.jpg").apply { writeText("x") }.path
        }
        fun share(paths: List<String>, text: String?) =
            native("share", JSONObject().put("package", "x.app").put("paths", JSONArray(paths)).put("mime", "image/*").put("text", text))

        assertEquals("[true]", share(files.take(1), null))
        val one = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, one.action)
        assertEquals("content://com.norsario.wassit.pro.files/files/m0.jpg", one.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertFalse(one.hasExtra(Intent.EXTRA_TEXT))

        assertEquals("[true]", share(files, "hello"))
        val many = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.action)
        assertEquals("x.app", many.`package`)
        assertEquals("hello", many.getStringExtra(Intent.EXTRA_TEXT))
        val streams = many.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf("files/m0.jpg", "cache/m1.jpg", "files/m2.jpg"), streams.map { it.path!!.drop(1) })
        assertEquals(streams, (0 until many.clipData!!.itemCount).map { many.clipData!!.getItemAt(it).uri })
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, many.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        assertEquals("[false]", share(emptyList(), "hello"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
