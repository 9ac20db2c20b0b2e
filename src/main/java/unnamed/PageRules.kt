package unnamed

import android.util.Log
import android.widget.TextView
import com.norsario.wassit.pro.AutomationActivity
import kotlinx.coroutines.delay

/** A condition or action that PageDriver waits on or runs: null means not met yet. */
typealias SuspendAction = suspend () -> Any?

/** A URL pattern (a regular expression found anywhere in the URL). */
class UrlFilter(pattern: String) {
    private val regex = Regex(pattern)

    fun matches(url: String): Boolean = regex.containsMatchIn(url)

    companion object {
        private const val SIGN_IN_PATH = "/(login|log-in|signin|sign-in|accounts/login|auth)([/?#.]|$)"
        private val signIn = Regex(SIGN_IN_PATH, RegexOption.IGNORE_CASE)

        /** A skip message that names a sign-in page, such as "url https://host/login". */
        val loginPattern = Regex("url \\S*?$SIGN_IN_PATH\\S*", RegexOption.IGNORE_CASE)

        /** Whether the URL is a sign-in page. */
        fun matches(url: String): Boolean = signIn.containsMatchIn(url)
    }
}

/** URLs of sign-in and security-check pages. */
object CheckpointUrls {
    private val securityCheck = Regex("/(checkpoint|challenge|captcha)([/?#.]|$)", RegexOption.IGNORE_CASE)

    fun isCheckpoint(url: String): Boolean = UrlFilter.matches(url) || securityCheck.containsMatchIn(url)
}

object Selectors {
    /** A target's selectors as one label, for messages. */
    fun describe(target: List<Any?>?): String = target?.joinToString(" | ") ?: "(no target)"
}

/** A step that cannot go on on this platform; the target is skipped. */
open class SkipException(message: String) : Exception(message)

/** The page is a sign-in or security check; retried, then skipped. */
class ScriptException(message: String) : SkipException(message)

/** A step that timed out or failed in a way a retry of the whole post may mend. */
class StepRetryException(message: String) : Exception(message)

/** Shows each step's progress in the target's status line. */
class ProgressListener(private val status: TextView, private val activity: AutomationActivity) {
    fun onStep(name: String, index: Int, total: Int) {
        // A step name the job's strings translate is shown translated.
        status.text = "${index + 1}/$total · ${activity.localize(name, name)}"
    }
}

/** Logs a step's security-page error and pauses pauseSeconds before it is retried. */
class ErrorHandler(private val pauseSeconds: Int, private val tag: String?, private var retries: Int) {
    suspend fun handleError(message: String) {
        retries++
        Log.w(tag ?: "StepRunner", "retry $retries after: $message")
        delay(pauseSeconds * 1000L)
    }
}
