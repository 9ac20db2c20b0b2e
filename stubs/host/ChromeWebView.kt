package host

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.nio.file.Files
import kotlin.math.roundToInt

/**
 * Stands in for the browser inside android.webkit.WebView, which Robolectric lacks: a shadow of
 * WebView that gives each WebView a tab of the headless Chromium (see Chromium) and carries page
 * loads (WebViewClient.onPageFinished), the URL, evaluateJavascript, the touches and keys that
 * reach the WebView, and the page's file choosers (WebChromeClient.onShowFileChooser, the answered
 * content Uris set on the file input); it also sizes the view as a WebView's own engine would. Use
 * it with @Config(shadows = [ChromeWebView::class]).
 */
@Implements(WebView::class)
class ChromeWebView : ShadowWebView() {
    private val view get() = realView as WebView
    private var target = ""
    private val tab = lazy { open() }
    private val session by tab
    @Volatile private var url: String? = null
    private var width = 0
    private var cssWidth = 0

    private fun open(): String {
        target = Chromium.ask("Target.createTarget", JSONObject().put("url", "about:blank")).getString("targetId")
        val session = Chromium.ask("Target.attachToTarget", JSONObject().put("targetId", target).put("flatten", true)).getString("sessionId")
        Chromium.ask("Page.enable", JSONObject(), session)
        Chromium.ask("Page.setInterceptFileChooserDialog", JSONObject().put("enabled", true), session)
        Chromium.ask("Emulation.setFocusEmulationEnabled", JSONObject().put("enabled", true), session)
        Chromium.tabs[session] = this
        return session
    }

    // The tab's viewport is as wide as the view: view px over density, in CSS px.
    private fun fit() {
        if (view.width == 0 || view.width == width) return
        width = view.width
        val density = view.resources.displayMetrics.density
        cssWidth = (width / density).roundToInt()
        Chromium.call(session, "Emulation.setDeviceMetricsOverride", JSONObject().put("width", cssWidth)
            .put("height", (maxOf(view.height, 1) / density).roundToInt()).put("deviceScaleFactor", density.toDouble()).put("mobile", false))
    }

    private fun onMain(action: () -> Unit) = Handler(Looper.getMainLooper()).post(action)

    /** A DevTools event of this tab, on the DevTools thread. */
    fun onEvent(method: String, params: JSONObject) {
        val mainFrame = params.optString("frameId") == target
        when (method) {
            "Page.frameNavigated" -> params.getJSONObject("frame").takeIf { !it.has("parentId") }
                ?.let { url = it.getString("url") + it.optString("urlFragment") }
            "Page.navigatedWithinDocument" -> if (mainFrame) url = params.getString("url")
            "Page.frameStartedLoading" -> if (mainFrame) Chromium.loading.add(session)
            "Page.frameStoppedLoading" -> if (mainFrame) {
                onMain { webViewClient?.onPageFinished(view, url) }
                Chromium.loading.remove(session)
            }
            "Page.fileChooserOpened" -> onMain { choose(params.getInt("backendNodeId")) }
        }
    }

    // Each answered Uri is read through the ContentResolver into a file of the same name.
    private fun choose(node: Int) {
        webChromeClient?.onShowFileChooser(view, ValueCallback<Array<Uri>> { uris ->
            if (uris == null) return@ValueCallback
            val dir = Files.createTempDirectory("chooser").toFile().apply { deleteOnExit() }
            val files = uris.map { uri ->
                File(dir, uri.lastPathSegment!!).apply {
                    deleteOnExit()
                    view.context.contentResolver.openInputStream(uri)!!.use { input -> outputStream().use { input.copyTo(it) } }
                }.path
            }
            Chromium.call(session, "DOM.setFileInputFiles", JSONObject().put("files", JSONArray(files)).put("backendNodeId", node))
        }, null)
    }

    // Measured and placed as the Android WebView is: to the size its parent gives it.
    @Implementation
    fun onMeasure(widthSpec: Int, heightSpec: Int) =
        view.PrivateAccess().setMeasuredDimension(View.getDefaultSize(0, widthSpec), View.getDefaultSize(0, heightSpec))

    @Implementation
    fun setFrame(left: Int, top: Int, right: Int, bottom: Int) = view.PrivateAccess().super_setFrame(left, top, right, bottom)

    @Implementation
    override fun loadUrl(url: String) {
        fit()
        Chromium.loading.add(session)
        Chromium.call(session, "Page.navigate", JSONObject().put("url", url)) { answer ->
            // A same-document navigation has no loader and no load to wait for.
            if (answer.optJSONObject("result")?.has("loaderId") == false) {
                Chromium.loading.remove(session)
                webViewClient?.onPageFinished(view, this.url)
            }
        }
    }

    @Implementation
    override fun getUrl(): String? = url

    // The callback gets the value as JSON text, "null" for nothing, undefined or a thrown error.
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        fit()
        Chromium.call(session, "Runtime.evaluate", JSONObject().put("expression", script).put("returnByValue", true)) { answer ->
            val result = answer.optJSONObject("result")
            val value = if (result == null || result.has("exceptionDetails")) null else result.getJSONObject("result").opt("value")
            callback?.onReceiveValue(if (value == null || value == JSONObject.NULL) "null" else if (value is String) JSONObject.quote(value) else value.toString())
        }
    }

    // WebView.onTouchEvent, named apart from ShadowView's void filter of View.onTouchEvent; a touch
    // becomes the mouse event at the same CSS point.
    @Implementation
    @JvmName("onTouchEvent")
    fun touch(event: MotionEvent): Boolean {
        val type = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> "mousePressed"
            MotionEvent.ACTION_MOVE -> "mouseMoved"
            MotionEvent.ACTION_UP -> "mouseReleased"
            else -> return true
        }
        fit()
        val scale = cssWidth.toDouble() / width
        Chromium.call(session, "Input.dispatchMouseEvent", JSONObject().put("type", type).put("x", event.x * scale)
            .put("y", event.y * scale).put("button", "left").put("buttons", if (type == "mouseReleased") 0 else 1).put("clickCount", 1))
        return true
    }

    @Implementation
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val enter = event.keyCode == KeyEvent.KEYCODE_ENTER
        val text = if (enter) "\r" else event.unicodeChar.takeIf { it != 0 }?.let { String(Character.toChars(it)) }
        val key = if (enter) "Enter" else if (event.keyCode == KeyEvent.KEYCODE_DEL) "Backspace" else text ?: return false
        val down = event.action == KeyEvent.ACTION_DOWN
        val params = JSONObject().put("type", if (!down) "keyUp" else if (text != null) "keyDown" else "rawKeyDown")
            .put("key", key).put("modifiers", if (event.isShiftPressed) 8 else 0)
        if (enter || text == null) params.put("code", key).put("windowsVirtualKeyCode", if (enter) 13 else 8)
        if (down && text != null) params.put("text", text)
        Chromium.call(session, "Input.dispatchKeyEvent", params)
        return true
    }

    @Implementation
    override fun destroy() {
        super.destroy()
        if (!tab.isInitialized()) return
        Chromium.tabs.remove(session)
        Chromium.loading.remove(session)
        Chromium.call(null, "Target.closeTarget", JSONObject().put("targetId", target))
    }
}
