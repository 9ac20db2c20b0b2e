package host

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Stands in for a phone's passing time: runs the paused main looper until done() holds, waiting in
 * real time only while Chromium has something in flight, and otherwise moving Robolectric's clock
 * on to the next scheduled task, so the app's delays and timeouts keep their order at no cost.
 */
fun runUntil(limitSeconds: Long = 120, done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.nanoTime() + limitSeconds * 1_000_000_000
    while (true) {
        looper.idle()
        if (done()) return
        check(System.nanoTime() < end) { "the run did not get there in $limitSeconds s" }
        when {
            Chromium.busy() -> Chromium.await(10)
            looper.nextScheduledTaskTime == Duration.ZERO -> Thread.sleep(10)
            else -> looper.runToNextTask()
        }
    }
}
