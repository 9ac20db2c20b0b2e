package unnamed

import org.json.JSONObject

/**
 * One call of window.__wassit over a target, as a condition for waitForCondition: null until met.
 * Kinds: 0 click ("ok"), 1 tap point {x,y,iw}, 2 switch state, 3 editable field found, 4 a file
 * input revealed for a tap and its point, 5 a control that opens the file chooser and its point,
 * 6 exists, 7 gone. extra is passed to the script after the target (exists' text mode).
 */
class WebViewBridgeCall(
    private val driver: PageDriver,
    private val target: List<Any?>?,
    private val extra: Any?,
    private val kind: Int,
) : SuspendAction {
    override suspend fun invoke(): Any? = when (kind) {
        0 -> driver.callScript("click", arrayOf(target)).takeIf { it == "ok" }
        1 -> driver.callScript("point", arrayOf(target)) as? JSONObject
        2 -> driver.callScript("state", arrayOf(target)) as? Boolean
        3 -> driver.callScript("field", arrayOf(target)).takeIf { it == true }
        4 -> driver.callScript("fileInput", arrayOf(target)) as? JSONObject
        5 -> driver.callScript("opener", arrayOf(target)) as? JSONObject
        6 -> driver.callScript("exists", arrayOf(target, extra ?: false)).takeIf { it == true }
        else -> true.takeIf { driver.callScript("exists", arrayOf(target, extra ?: false)) == false }
    }
}

/** Focuses the target's editable field, its text selected in replace mode: null until focused. */
class FieldFocusCall(
    private val driver: PageDriver,
    private val target: List<Any?>?,
    private val replaceMode: Boolean,
    private val extra: Any?,
) : SuspendAction {
    override suspend fun invoke(): Any? =
        driver.callScript("focus", arrayOf(target, replaceMode, extra)).takeIf { it == true }
}

/**
 * Opens the file chooser by tapping the point a WebViewBridgeCall found: a control of the page
 * (kind 0) or a file input revealed for the tap (kind 1).
 */
class FileChooserTrigger(
    private val driver: PageDriver,
    private val point: JSONObject,
    private val extra: Any?,
    private val kind: Int,
) : SuspendAction {
    override suspend fun invoke(): Any? {
        driver.dispatchTouch(point)
        return kind
    }
}

/**
 * The success step's condition: met when the URL filter matches, a target exists, or every
 * "gone" target is gone, whichever are given.
 */
class SuccessCondition(
    private val urlFilter: UrlFilter?,
    private val stepRunner: StepRunner,
    private val targets: List<Any?>?,
    private val gone: List<Any?>?,
) : SuspendAction {
    override suspend fun invoke(): Any? {
        val page = stepRunner.pageController
        if (urlFilter != null && urlFilter.matches(page.getCurrentUrl())) return true
        if (targets != null && WebViewBridgeCall(page, targets, null, 6).invoke() != null) return true
        if (gone != null && WebViewBridgeCall(page, gone, null, 7).invoke() != null) return true
        return null
    }
}
