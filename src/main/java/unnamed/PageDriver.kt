/*
 * Drives a page inside an AutomationWebView by calling helpers under window.__wassit through
 * evaluateJavascript and by sending synthetic key and touch events. Most element steps go through
 * waitForCondition, which polls a check every 700 ms until the check returns non-null. Polling
 * stops early, with an exception, when the stopped flag is set, a security page is detected or the
 * deadline passes. Navigation waits on the lastSignal deferred and file attachment waits on the
 * attachSignal deferred, each with a timeout, so a signal that never completes costs only the
 * wait. Typing and touches take one companion-object Mutex, so input from every PageDriver
 * instance is serialized.
 */
package unnamed

import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.coroutines.resume

class PageDriver(val webView: AutomationWebView, val scriptPrefix: String) {

    /**
     * Checked at the start of every poll round, so once true, every running or later
     * waitForCondition throws on its next round.
     */
    var stopped = false

    /**
     * Set only while attachFiles runs and cleared after it waits.
     */
    var pendingUris: Array<Uri>? = null
    var attachSignal: CompletableDeferred<List<Uri>?>? = null
    var lastSignal: CompletableDeferred<String?>? = null
    /**
     * Sent to the checkpoint helper on every checkSecurityPage call.
     */
    var checkpoints = JSONArray()
    /**
     * A checkpoint URL is reported only when no filter matches it, so an empty list reports every
     * checkpoint URL.
     */
    var securityUrlFilters: List<UrlFilter> = emptyList()

    // Runs a helper under window.__wassit; any failure or a timeout yields null.
    suspend fun callScript(fnName: String, args: Array<Any?>): Any? {
        return try {
            // Strings are quoted, collections become JSON arrays and anything else uses toString,
            // so booleans and numbers become JS literals; ("a", listOf(1), true) encodes as
            // "a",[1],true.
            val encodedArgs = args.joinToString(",") { arg ->
                when (arg) {
                    null -> "null"
                    is String -> JSONObject.quote(arg)
                    is Collection<*> -> JSONArray(arg).toString()
                    else -> arg.toString()
                }
            }
            // The prefix is joined with a semicolon, so its statements run before the helper call
            // in the same evaluation.
            val call = scriptPrefix + ";window.__wassit." + fnName + "(" + encodedArgs + ")"
            // A timeout after 15 s also yields null, so callers cannot tell a timeout from a null
            // result.
            withTimeoutOrNull(15000L) {
                suspendCancellableCoroutine<Any?> { cont ->
                    webView.evaluateJavascript(call) { raw ->
                        val value = if (raw == null || raw == "null") null
                        else runCatching { JSONTokener(raw).nextValue() }.getOrNull()
                        cont.resume(value)
                    }
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the first non-null check result. Each round runs, in order, the stop test, the
     * check, the security test and the deadline test, so the check runs at least once even with a
     * zero timeout. With 2000 ms, checks run at about 0, 0.7, 1.4 and 2.1 s, and the fourth
     * failure throws.
     */
    suspend fun waitForCondition(timeoutMs: Long, label: String, conditionCheck: SuspendAction): Any? {
        val endTime = SystemClock.elapsedRealtime() + timeoutMs
        while (true) {
            if (stopped) {
                error("The page stopped (phone low on memory)")
            }
            val result = conditionCheck.invoke()
            if (result != null) return result

            // Runs only after the check came back null, so a found result wins even on a
            // checkpoint page.
            val secCheck = checkSecurityPage()
            if (secCheck != null) {
                throw ScriptException(secCheck)
            }

            if (SystemClock.elapsedRealtime() > endTime) {
                throw StepRetryException("Timed out: $label")
            }
            delay(700)
        }
    }

    suspend fun navigate(url: String) {
        // A fresh deferred is created before loadUrl, so a completion for this load cannot land on
        // an older one.
        lastSignal = CompletableDeferred()
        webView.loadUrl(url)
        // Waits up to 30 s for the signal, then always pauses 1.5 s more, whether or not the
        // signal arrived.
        withTimeoutOrNull(30000L) { lastSignal?.await() }
        delay(1500)
    }

    fun getCurrentUrl(): String {
        // Returns an empty string when the view has no URL.
        return webView.url ?: ""
    }

    suspend fun checkSecurityPage(): String? {
        val url = getCurrentUrl()
        // The URL test runs first; the DOM test costs a script call of up to 15 s.
        if (CheckpointUrls.isCheckpoint(url)) {
            if (securityUrlFilters.isEmpty() || securityUrlFilters.none { it.matches(url) }) {
                return "url $url"
            }
        }
        val domResult = callScript("checkpoint", arrayOf(checkpoints))
        // Only a literal true counts, so a failed or timed-out script reads as no security page.
        if (domResult == true) {
            return "security check on page"
        }
        return null
    }

    suspend fun clickElement(target: List<Any?>?, timeout: Long) {
        val label = "clicking " + Selectors.describe(target)
        // Pauses 900 ms after the check first succeeds.
        waitForCondition(timeout, label, WebViewBridgeCall(this, target, null, 0))
        delay(900)
    }

    suspend fun waitForElement(target: List<Any?>?, timeout: Long) {
        val label = "waiting for " + Selectors.describe(target)
        waitForCondition(timeout, label, WebViewBridgeCall(this, target, null, 6))
    }

    suspend fun elementExists(target: List<Any?>, textMode: Boolean): Boolean {
        val result = callScript("exists", arrayOf(target, textMode))
        return result == true
    }

    suspend fun getText(target: List<Any?>?): String? {
        // A non-string result, such as a number or object, becomes null.
        return callScript("text", arrayOf(target)) as? String
    }

    suspend fun getAttribute(target: List<Any?>?, attrName: String): String? {
        return callScript("attr", arrayOf(target, attrName)) as? String
    }

    suspend fun waitForElementGone(target: List<Any?>?, timeout: Long) {
        val label = "waiting for " + Selectors.describe(target) + " to disappear"
        waitForCondition(timeout, label, WebViewBridgeCall(this, target, null, 7))
    }

    suspend fun tapElement(target: List<Any?>?, timeout: Long) {
        val label = "tapping " + Selectors.describe(target)
        val conditionCheck = WebViewBridgeCall(this, target, null, 1)
        // The result for this mode must be a JSONObject with x and y, plus the iw field that
        // dispatchTouch reads.
        val firstResult = waitForCondition(timeout, label, conditionCheck) as JSONObject
        var foundPoint = firstResult

        // Wait until the element stops moving between reads and actually receives hits at its point.
        for (i in 0 until 8) {
            // At most 8 rounds of 400 ms. The loop ends early only when two reads in a row differ
            // by under 2 in both axes and the hits helper returns true; otherwise the last point
            // read is touched anyway.
            delay(400)
            val lastResult = conditionCheck.invoke() as JSONObject?
            if (lastResult != null) {
                val dx = Math.abs(lastResult.getDouble("x") - foundPoint.getDouble("x"))
                val dy = Math.abs(lastResult.getDouble("y") - foundPoint.getDouble("y"))
                // Replaced before the distance test, so each round compares against the previous
                // read; reads (100,200) then (101,200.5) give dx 1 and dy 0.5, which triggers the
                // hit test.
                foundPoint = lastResult

                if (dx < 2.0 && dy < 2.0) {
                    val hitTest = callScript("hits", arrayOf(target, foundPoint.getDouble("x"), foundPoint.getDouble("y")))
                    if (hitTest == true) break
                }
            }
        }

        dispatchTouch(foundPoint)
        delay(900)
    }

    suspend fun switchToggle(target: List<Any?>?, desiredState: Boolean, timeout: Long, confirmTarget: List<Any?>?) {
        val stateCheck = WebViewBridgeCall(this, target, null, 2)
        // The check for this mode must return a Boolean once it is non-null.
        val initialState = waitForCondition(timeout, "finding switch " + Selectors.describe(target), stateCheck) as Boolean
        if (initialState == desiredState) return

        // The script flip comes first. The touch at flipInfo is tried only if the state is still
        // wrong, and the confirm target is clicked after each attempt.
        val flipInfo = callScript("flip", arrayOf(target)) as? JSONObject
        delay(700)

        if (confirmTarget != null) {
            val clickResult = callScript("click", arrayOf(confirmTarget))
            if (clickResult == "ok") delay(900)
        }

        // A null state also differs from desiredState, so it leads to the touch attempt.
        if (stateCheck.invoke() != desiredState) {
            if (flipInfo != null) {
                dispatchTouch(flipInfo)
                delay(700)
                if (confirmTarget != null) {
                    val clickResult = callScript("click", arrayOf(confirmTarget))
                    if (clickResult == "ok") delay(900)
                }
            }
            if (stateCheck.invoke() != desiredState) {
                throw StepRetryException("Could not switch " + Selectors.describe(target))
            }
        }
    }

    suspend fun typeText(fieldTarget: List<Any?>?, text: String, timeout: Long, replaceMode: Boolean) {
        // The wait runs before the lock is taken, so a slow lookup does not block other input.
        waitForCondition(timeout, "focusing " + Selectors.describe(fieldTarget), WebViewBridgeCall(this, fieldTarget, null, 3))

        mutex.lock()
        try {
            webView.requestFocus()
            // Focus gets a fixed 10 s, whatever timeout the caller gave.
            waitForCondition(10000L, "focusing " + Selectors.describe(fieldTarget), FieldFocusCall(this, fieldTarget, replaceMode, null))
            delay(300)

            val lines = text.split("\n")
            for (i in lines.indices) {
                if (lines[i].length > 0) {
                    callScript("insert", arrayOf(lines[i]))
                }
                if (i < lines.size - 1) {
                    val eventTimeMs = SystemClock.uptimeMillis()
                    // Each newline becomes one Enter key press with Shift held, sent between
                    // inserted segments. "a\n\nb" inserts "a", presses Enter twice, then inserts
                    // "b". Empty segments get no insert call.
                    webView.dispatchKeyEvent(KeyEvent(eventTimeMs, eventTimeMs, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_SHIFT_ON))
                    webView.dispatchKeyEvent(KeyEvent(eventTimeMs, eventTimeMs, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_SHIFT_ON))
                }
                // Also runs after the last segment.
                delay(60)
            }
            delay(400)
        } finally {
            mutex.unlock(null)
        }
    }

    // Runs the trigger and waits for the file chooser to pick up the given files.
    suspend fun attachFiles(files: Array<Uri>?, trigger: SuspendAction): Boolean {
        // Both fields are set before the trigger runs, so a chooser opened by the trigger finds
        // them.
        pendingUris = files
        val signal = CompletableDeferred<List<Uri>?>()
        attachSignal = signal
        trigger.invoke()
        // True only if the signal completes with a non-null list within 10 s; a null completion
        // counts as not opened.
        val opened = withTimeoutOrNull(10000L) { signal.await() } != null
        pendingUris = null
        attachSignal = null
        return opened
    }

    suspend fun uploadFile(fileInputTarget: List<Any?>?, triggerTarget: List<Any?>?, files: Array<Uri>?, timeout: Long) {
        // When a trigger exists, the file input gets only 6 s, so the trigger path still has
        // time. The retry exception is swallowed only in that case.
        val chooserTimeout = if (triggerTarget != null) 6000L else timeout
        var fileInputResult: JSONObject? = null

        if (fileInputTarget != null) {
            try {
                val waitCheck = WebViewBridgeCall(this, fileInputTarget, null, 4)
                // The cast requires the check for this mode to yield a JSONObject.
                fileInputResult = waitForCondition(chooserTimeout, "finding file input " + Selectors.describe(fileInputTarget), waitCheck) as JSONObject
            } catch (e: StepRetryException) {
                if (triggerTarget == null) throw e
            }

            if (fileInputResult != null) {
                delay(300)
                val clickCheck = FileChooserTrigger(this, fileInputResult, null, 1)
                val attached = attachFiles(files, clickCheck)
                // Runs whether or not the files were attached.
                callScript("hideFile", arrayOf())

                if (attached) {
                    delay(1500)
                    return
                }
                if (triggerTarget == null) {
                    throw StepRetryException("File chooser did not open")
                }
            }
        }

        if (triggerTarget == null) {
            // Reached only when both targets are null. A failed file input with no trigger has
            // already thrown.
            error("upload step needs target or trigger")
        }

        // A trigger is reached when there was no file input target, its lookup timed out or its
        // chooser did not open.
        val triggerCheck = WebViewBridgeCall(this, triggerTarget, null, 5)
        val triggerPoint = waitForCondition(timeout, "finding " + Selectors.describe(triggerTarget), triggerCheck) as JSONObject
        val clickCheck = FileChooserTrigger(this, triggerPoint, null, 0)
        // This path throws when the chooser does not open, because no other path is left.
        val attached = attachFiles(files, clickCheck)

        if (!attached) {
            throw StepRetryException("File chooser did not open")
        }
        delay(1500)
    }

    suspend fun dispatchTouch(coordinates: JSONObject) {
        mutex.lock()
        try {
            webView.requestFocus()
            // The same factor, view width divided by iw, scales both axes: a width of 1080 with iw
            // 360 gives 3, so (100,50) becomes (300,150).
            val widthScale = webView.width.toFloat() / coordinates.getDouble("iw").toFloat()
            val x = (coordinates.getDouble("x") * widthScale).toFloat()
            val y = (coordinates.getDouble("y") * widthScale).toFloat()
            val now = SystemClock.uptimeMillis()

            // The synthetic flag stays on only while the down and up events are sent.
            webView.setSynthetic(true)
            // Down and up share the same down time, so they form one gesture about 60 ms
            // long; the up and the reset run even when the pause is cancelled.
            try {
                webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
                delay(60)
            } finally {
                webView.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
                webView.setSynthetic(false)
            }
        } finally {
            // Released even if focus or scaling throws, because a stuck lock would block all
            // typing and touches.
            mutex.unlock(null)
        }
    }

    companion object {
        /**
         * Held by the companion object, so one lock is shared by all PageDriver instances.
         */
        private val mutex = Mutex()
    }
}
