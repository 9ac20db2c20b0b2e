package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView

/**
 * A WebView whose page gets touches only while the user may touch it (signing in) or while
 * PageDriver dispatches its own.
 */
class AutomationWebView(context: Context) : WebView(context) {
    private var userCanTouch = false
    private var synthetic = false

    fun setUserCanTouch(allowed: Boolean) {
        userCanTouch = allowed
    }

    fun setSynthetic(dispatching: Boolean) {
        synthetic = dispatching
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean =
        if (userCanTouch || synthetic) super.onTouchEvent(event) else true
}
