/*
 * Runs one platform's recipe within a shared automation run and records the outcome. invoke reads
 * the index-th entry of targets, statusViews and pages, then drives a StepRunner through the
 * parsed recipe. It writes a status JSON into the shared results array and republishes all
 * non-null entries to the activity. Done, skipped and failed outcomes each set their own colour
 * and label; cancellation rethrows before anything is recorded.
 */
package unnamed

import android.graphics.Color
import android.net.Uri
import android.webkit.CookieManager
import android.widget.TextView
import com.norsario.wassit.pro.AutomationActivity
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * targets, statusViews and pages are read at the same index, so they must be aligned and hold at
 * least index + 1 entries; this runner writes only results[index].
 */
internal class PlatformRecipeRunner(
    private val targets: ArrayList<JSONObject>,
    private val index: Int,
    private val statusViews: ArrayList<TextView>,
    private val pages: ArrayList<PageDriver>,
    private val media: JSONObject,
    private val uploadUris: Array<Uri>,
    private val activity: AutomationActivity,
    private val results: Array<JSONObject?>,
) {
    suspend operator fun invoke() {
        val config = targets[index]
        val name = config.getString("name")
        val status = statusViews[index]
        val json = JSONObject().put("platform", config.getString("platform"))
        // Staggered start: each platform waits 2 s per position in the list.
        delay(index * 2000L)

        try {
            val page = pages[index]
            val recipe = JSONObject(config.getString("recipe"))
            val stepRunner = StepRunner(
                page,
                recipe,
                config,
                media,
                uploadUris,
                ProgressListener(status, activity),
                ErrorHandler(2, null, 0),
            )
            val postedUrl = stepRunner.runSteps()
            // runSteps may return null; JSONObject.NULL keeps the url key present in that case.
            json.put("status", "done").put("url", postedUrl ?: JSONObject.NULL)
            status.setTextColor(Color.rgb(0x3d, 0xdc, 0x97))
            status.text = "✓ ${activity.localize("done", "")}"
        } catch (error: SkipException) {
            val msg = error.message ?: ""
            // A skip counts as login only when its message matches loginPattern. Any other skip,
            // including one with no message, is reported as bot.
            val reason = if (UrlFilter.loginPattern.matches(msg)) "login" else "bot"
            json.put("status", "skipped").put("reason", reason)
            status.setTextColor(Color.rgb(0xff, 0xb5, 0x47))
            val key = if (reason == "login") "whyLogin" else "whyBot"
            status.text = activity.localize(key, name)
        } catch (error: CancellationException) {
            // A cancelled run stops here: it is neither a failed platform nor a result.
            throw error
        } catch (error: Exception) {
            // Falls back to the exception's class name when there is no message, so the error
            // field is always set.
            json.put("status", "failed").put("error", error.message ?: error.javaClass.simpleName)
            status.setTextColor(Color.rgb(0xff, 0x5c, 0x7a))
            status.text = "${activity.localize("statusFailed", "")} · ${error.message ?: ""}"
        }
        // Flushes cookies after every outcome except cancellation, so their current state is
        // written to persistent storage.
        CookieManager.getInstance().flush()
        results[index] = json
        // Rebuilt from the whole array each time, so the list holds finished platforms in index
        // order, not completion order.
        activity.results = JSONArray(results.filterNotNull())
    }
}
