package unnamed

import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.norsario.wassit.pro.AutomationActivity

/** Tells a page's driver when a load finishes and when the page's renderer is gone. */
class AutomationWebViewClient(private val page: PageDriver, private val activity: AutomationActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        page.lastSignal?.complete(url)
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
        page.stopped = true
        return true
    }
}

/** Answers a page's file chooser with the files its driver is attaching. */
class AutomationChromeClient(private val page: PageDriver) : WebChromeClient() {
    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams?,
    ): Boolean {
        val uris = page.pendingUris?.takeIf { it.isNotEmpty() }
        callback.onReceiveValue(uris)
        // Null tells attachFiles that nothing was attached.
        page.attachSignal?.complete(uris?.toList())
        return true
    }
}
