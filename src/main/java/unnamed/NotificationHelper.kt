/*
 * prepare makes the channel once and later calls keep it; channel() throws IllegalStateException
 * until prepare has run. builder uses the channel id whether or not prepare ran.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** The notification channel for posting summaries (API 26 and later). */
object NotificationHelper {
    private const val CHANNEL_ID = "posting"
    private var channel: NotificationChannel? = null

    fun prepare() {
        if (channel == null) channel = NotificationChannel(CHANNEL_ID, "Posting", NotificationManager.IMPORTANCE_DEFAULT)
    }

    fun channel(): NotificationChannel = channel ?: error("prepare() first")

    fun builder(context: Context): Notification.Builder = Notification.Builder(context, CHANNEL_ID)
}
