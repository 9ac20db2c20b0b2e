/*
 * Runs one of two WebView automation jobs, chosen by onCreate from the JSON "job" extra, and
 * returns the outcome as a JSON string under the "result" extra. If the job has "targets",
 * runPostingFlow lays a status list over one hidden page per target, runs every target at once and
 * posts a summary notification; otherwise runLoginFlow shows a single page the user can touch and
 * polls it until the recipe's signed-in markers appear. Both flows run on a Main-dispatcher scope
 * that onDestroy cancels before destroying the WebViews, and both end in finishWithResult.
 */
package com.norsario.wassit.pro

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.regex.Pattern
import unnamed.AutomationChromeClient
import unnamed.AutomationWebView
import unnamed.AutomationWebViewClient
import unnamed.NotificationHelper
import unnamed.PageDriver
import unnamed.PlatformRecipeRunner
import unnamed.UrlFilter

/**
 * Drives platform web pages in WebViews, either to sign in to one platform or to post to several,
 * and hands the outcome back as the activity result.
 */
class AutomationActivity : Activity() {

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun toStringList(array: JSONArray): ArrayList<String> {
            // Elements are read with getString in array order, so the list keeps the recipe's
            // selector order.
            val list = ArrayList<String>()
            for (i in 0 until array.length()) list.add(array.getString(i))
            return list
        }
    }

    lateinit var titleView: TextView
    lateinit var statusView: TextView
    lateinit var cancelButton: Button
    /**
     * Filled in onCreate before any flow starts; localize reads it and falls back to the key
     * itself for any missing entry.
     */
    lateinit var strings: JSONObject // user-facing strings passed in with the job

    /**
     * With a SupervisorJob, a failing target coroutine does not cancel its sibling targets.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Every WebView this activity creates, so onDestroy can tear them all down
    val webViews = ArrayList<AutomationWebView>()
    /**
     * Only the login cancel handler and onBackPressed use this field; the posting flow keeps its
     * own local array.
     */
    var results: JSONArray = JSONArray()

    suspend fun runLoginFlow(job: JSONObject, page: PageDriver) {
        val recipe = JSONObject(job.getString("recipe"))
        val name = job.getString("name")
        titleView.text = localize("loginTitle", name)
        statusView.text = localize("loginDesc", name)
        page.webView.setUserCanTouch(true) // the user signs in by hand
        cancelButton.text = localize("cancel", "")
        // This reveals the button that onCreate hid with GONE.
        cancelButton.visibility = View.VISIBLE
        // Finishing triggers onDestroy, which cancels the scope and so ends the polling loop below
        // while it is suspended in delay.
        cancelButton.setOnClickListener {
            val resultJson = JSONObject().put("ok", false).put("cancelled", true).put("error", "cancelled")
            results.put(resultJson)
            finishWithResult(resultJson)
        }

        page.navigate(recipe.getString("loginUrl"))

        val loggedInProbe = toStringList(recipe.getJSONArray("loggedIn"))
        // Poll until the page shows the signed-in markers
        while (true) {
            val url = page.getCurrentUrl()
            val left = UrlFilter.matches(url)
            // Both conditions must hold in the same pass; if either fails, the loop polls again
            // after 1.5 seconds.
            if (!left && page.elementExists(loggedInProbe, false)) break
            delay(1_500)
        }
        statusView.text = localize("connected", "")

        page.navigate(recipe.getString("homeUrl"))
        val nameSelectors = recipe.optJSONArray("profileName")
        val displayName = if (nameSelectors == null) null
        else page.getText(toStringList(nameSelectors))?.lineSequence()?.firstOrNull()?.trim()

        // Flushing writes the session cookies to storage before the activity finishes.
        CookieManager.getInstance().flush()
        val resultJson = JSONObject().put("ok", true)
            .put("displayName", displayName ?: name)
        finishWithResult(resultJson)
    }

    suspend fun runPostingFlow(job: JSONObject, container: FrameLayout, assetScript: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The request does not block; the flow continues at once, and a refusal is
                // absorbed by the catch around notify.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }
        val mediaJson = job.getJSONObject("media")
        val mediaJsonPaths = mediaJson.getJSONArray("paths")
        val mediaPaths = ArrayList<Uri>()
        for (i in 0 until mediaJsonPaths.length()) {
            val file = File(mediaJsonPaths.getString(i))
            // The authority must match a FileProvider declared for the app, and getUriForFile
            // throws if the file lies outside that provider's configured paths.
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            mediaPaths.add(uri)
        }
        val mediaUris = mediaPaths.toTypedArray()

        val posts = job.getJSONArray("targets")
        val targets = ArrayList<JSONObject>()
        for (i in 0 until posts.length()) targets.add(posts.getJSONObject(i))
        // With three targets, "postingN" mapping to "Posting {n}" gives "Posting 3"; param is
        // empty because the template uses {n}, not {p}.
        titleView.text = localize("postingN", "").replace("{n}", targets.size.toString())
        statusView.text = localize("keepOpen", "")

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
        }
        val statusViews = ArrayList<TextView>()
        for (target in targets) {
            val name = target.getString("name")
            // Each card's status line is kept in statusViews at the same index as its target, so
            // runners can update their own card.
            val statusText = createTextView(13f, 0xFF9AA0C8.toInt(), false).apply { text = localize("waiting", "") }
            column.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12))
                background = GradientDrawable().apply {
                    cornerRadius = dpToPx(14).toFloat()
                    setColor(0xFF161A3A.toInt())
                }
                addView(createTextView(16f, Color.WHITE, true).apply { text = name })
                addView(statusText)
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpToPx(10) })
            statusViews.add(statusText)
        }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(0xFF090C1D.toInt())
            isClickable = true // keeps taps from reaching the WebViews underneath
            addView(column)
        }
        // The overlay is added before the WebViews, which createWebView inserts at index 0, so the
        // list stays drawn on top.
        container.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val pages = ArrayList<PageDriver>()
        for (i in targets.indices) pages.add(createWebView(container, assetScript))

        // Each target runs concurrently in its own page; its outcome is stored at its own index
        val results = arrayOfNulls<JSONObject>(targets.size)
        val jobs = ArrayList<Deferred<Unit>>()
        for (i in targets.indices) {
            // Every runner gets the shared lists plus its index i and reads or writes only its own
            // slot.
            jobs.add(scope.async {
                PlatformRecipeRunner(targets, i, statusViews, pages, mediaJson, mediaUris, this@AutomationActivity, results)()
            })
        }
        // Waits for all targets; if any runner throws, awaitAll rethrows and the code after it
        // does not run.
        jobs.awaitAll()

        val resultJsonList = ArrayList<JSONObject>()
        // The !! throws if a runner left its slot null.
        for (r in results) resultJsonList.add(r!!)
        val nm = getSystemService(NotificationManager::class.java)
        if (nm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.prepare()
                // Channels are required from API 26; older releases build the notification without
                // one.
                nm.createNotificationChannel(NotificationHelper.channel())
            }
            val lines = resultJsonList.mapIndexed { index, resultJson ->
                val name = targets[index].getString("name")
                when {
                    // getString throws if a result lacks "status", while "reason" is optional and
                    // reads as empty when absent.
                    resultJson.getString("status") == "done" -> "✓ $name"
                    resultJson.optString("reason") == "login" -> "• ${localize("whyLogin", name)}"
                    resultJson.optString("reason") == "bot" -> "• ${localize("whyBot", name)}"
                    else -> "• $name: ${localize("statusFailed", "")}"
                }
            }
            val pending = PendingIntent.getActivity(
                this, 0, packageManager.getLaunchIntentForPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE
            )
            // With 2 of 3 targets done, the title's {n} becomes "2/3".
            val doneCount = resultJsonList.count { it.getString("status") == "done" }
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.builder(this) else Notification.Builder(this)
            val notification = builder
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle(localize("notifTitle", "").replace("{n}", "$doneCount/${resultJsonList.size}"))
                .setContentText(lines.joinToString("  "))
                .setStyle(Notification.BigTextStyle().bigText(lines.joinToString("\n")))
                .setContentIntent(pending).setAutoCancel(true).build()
            // The notification permission may have been refused
            try {
                // The fixed id 1 means a later run replaces this notification rather than adding
                // another.
                nm.notify(1, notification)
            } catch (e: SecurityException) {
            }
        }

        val resultJson = JSONObject().put("results", JSONArray(resultJsonList))
        finishWithResult(resultJson)
    }

    fun finishWithResult(json: JSONObject) {
        // The caller always gets RESULT_OK; success, failure or cancellation is told only by the
        // JSON fields.
        setResult(RESULT_OK, Intent().putExtra("result", json.toString()))
        finish()
    }

    /**
     * The result is truncated: 14 dp at density 2.625 is 36.75 px and becomes 36.
     */
    fun dpToPx(dp: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    fun createTextView(sizeDp: Float, color: Int, bold: Boolean) = TextView(this).apply {
        // textSize takes scaled pixels, so sizeDp is applied as sp.
        setTextColor(color); textSize = sizeDp
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Each call creates one page, layers it at the bottom of the container and records it for
     * teardown in onDestroy.
     */
    fun createWebView(container: FrameLayout, assetScript: String): PageDriver {
        val webView = AutomationWebView(this)
        val page = PageDriver(webView, assetScript)
        webView.apply {
            settings.apply {
                javaScriptEnabled = true; domStorageEnabled = true; databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                useWideViewPort = true; loadWithOverviewMode = true
                builtInZoomControls = true; displayZoomControls = false
                // Present a Windows desktop user agent instead of the Android mobile one
                val origUa = WebSettings.getDefaultUserAgent(this@AutomationActivity)
                // For a default agent "Mozilla/5.0 (Linux; Android 14; X) AppleWebKit/537.36
                // (KHTML, like Gecko) Version/4.0 Chrome/120 Mobile Safari/537.36", this yields
                // "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like
                // Gecko) Chrome/120 Safari/537.36".
                val desktopUa = Pattern.compile("\\(Linux; Android[^)]*\\)").matcher(origUa).replaceAll("(Windows NT 10.0; Win64; x64)").replace("Version/4.0 ", "").replace(" Mobile", "")
                userAgentString = desktopUa
            }
            // Third-party cookies are enabled per WebView, so each new page needs this call.
            CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            webViewClient = AutomationWebViewClient(page, this@AutomationActivity); webChromeClient = AutomationChromeClient(page)
        }
        // Index 0 places the WebView under every existing child, including the posting overlay and
        // pages made earlier.
        container.addView(webView, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        webViews.add(webView)
        return page
    }

    /**
     * With strings {"loginTitle": "Sign in to {p}"} and param "Site", the result is "Sign in to
     * Site"; a missing key returns "loginTitle" unchanged.
     */
    fun localize(key: String, param: String): String = strings.optString(key, key).replace("{p}", param)

    override fun onBackPressed() {
        // During posting, the results field holds the targets that have finished so far.
        val resultJson = JSONObject().put("results", results).put("cancelled", true).put("ok", false)
        finishWithResult(resultJson)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); window.statusBarColor = 0xFF090C1D.toInt()
        // The activity cannot start without a "job" extra; the !! throws if it is absent.
        val jobStr = intent.getStringExtra("job")!!
        val job = JSONObject(jobStr)
        strings = job.optJSONObject("strings") ?: JSONObject()
        titleView = createTextView(17f, Color.WHITE, true)
        statusView = createTextView(13f, 0xFF9AA0C8.toInt(), false)
        cancelButton = Button(this).apply {
            isAllCaps = false; setTextColor(Color.WHITE); textSize = 14f
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(12).toFloat()
                setColor(0x1AFFFFFF.toInt())
            }
            setPadding(dpToPx(14), 0, dpToPx(14), 0)
            // runLoginFlow makes it visible; the posting flow never does.
            visibility = View.GONE // shown only during the login flow
        }

        val header = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0E1230.toInt())
            setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
            addView(titleView)
            addView(statusView)
            addView(cancelButton, LinearLayout.LayoutParams(WRAP_CONTENT, dpToPx(42)).apply { topMargin = dpToPx(8); gravity = Gravity.END })
        }
        val container = FrameLayout(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF090C1D.toInt()); fitsSystemWindows = true
            // Zero height with weight 1 lets the container take all the space left below the
            // header.
            addView(header, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); addView(container, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })

        // Script injected into every page
        val src = assets.open("flutter_assets/assets/engine/finder.js").bufferedReader()
        // use closes the reader even if reading fails.
        val script = src.use { it.readText() }

        scope.launch {
            // The presence of "targets" alone picks the flow; a login job must carry "recipe" and
            // "name" instead.
            if (job.has("targets")) runPostingFlow(job, container, script)
            else runLoginFlow(job, createWebView(container, script))
        }
    }

    override fun onDestroy() {
        // Cancelling first stops the flows before the WebViews they drive are destroyed.
        scope.cancel()
        webViews.forEach { view -> view.destroy() }
        super.onDestroy()
    }
}
