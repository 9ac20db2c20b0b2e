package host

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Stands in for the WebView's browser engine: one headless Debian Chromium per test JVM, started on
 * first use with a new empty profile and stopped at exit, driven over one DevTools connection.
 * ChromeWebView tabs send through it; it counts what is still in flight, so the run loop knows when
 * to wait in real time and when it may move the clock on.
 */
object Chromium : WebSocket.Listener {
    val tabs = ConcurrentHashMap<String, ChromeWebView>()
    val loading: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val answers = ConcurrentHashMap<Int, CompletableFuture<JSONObject>>()
    private val ids = AtomicInteger()
    private val pending = AtomicInteger()
    @Volatile private var settleUntil = 0L
    private val lock = Object()
    private val text = StringBuilder()
    private val socket by lazy { launch() }

    private fun launch(): WebSocket {
        val profile = Files.createTempDirectory("chromium-profile")
        val browser = ProcessBuilder(
            "/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
            "--disable-background-networking", "--disable-component-update", "--disable-sync",
            "--user-data-dir=$profile", "--remote-debugging-port=0", "about:blank"
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread {
            browser.destroy()
            browser.waitFor(5, TimeUnit.SECONDS)
            profile.toFile().deleteRecursively()
        })
        val portFile = profile.resolve("DevToolsActivePort").toFile()
        while (!portFile.isFile || portFile.readLines().size < 2) {
            check(browser.isAlive) { "chromium exited" }
            Thread.sleep(50)
        }
        val (port, path) = portFile.readLines()
        return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI("ws://127.0.0.1:$port$path"), this).join()
    }

    private fun send(method: String, params: JSONObject, session: String?): CompletableFuture<JSONObject> {
        val id = ids.incrementAndGet()
        val answer = CompletableFuture<JSONObject>()
        answers[id] = answer
        val message = JSONObject().put("id", id).put("method", method).put("params", params)
        if (session != null) message.put("sessionId", session)
        synchronized(this) { socket.sendText(message.toString(), true).join() }
        return answer
    }

    /** Sends a command and blocks for its result. */
    fun ask(method: String, params: JSONObject, session: String? = null): JSONObject =
        send(method, params, session).get(30, TimeUnit.SECONDS).optJSONObject("result") ?: JSONObject()

    /** Sends a command; its answer goes to onAnswer on the main looper. */
    fun call(session: String?, method: String, params: JSONObject, onAnswer: (JSONObject) -> Unit = {}) {
        pending.incrementAndGet()
        send(method, params, session).whenComplete { answer, _ ->
            Handler(Looper.getMainLooper()).post { onAnswer(answer) }
            // What an input event sets off (a load, a file chooser) may come just after its answer.
            if (method.startsWith("Input.")) settleUntil = System.nanoTime() + 100_000_000
            pending.decrementAndGet()
            synchronized(lock) { lock.notifyAll() }
        }
    }

    /** Whether an answer, a page load or an input event's effects are still to come. */
    fun busy() = pending.get() > 0 || loading.isNotEmpty() || System.nanoTime() < settleUntil

    /** Waits in real time, at most ms, for what is in flight. */
    fun await(ms: Long) = synchronized(lock) { if (busy()) lock.wait(ms) }

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        text.append(data)
        if (last) {
            val message = JSONObject(text.toString())
            text.setLength(0)
            if (message.has("id")) answers.remove(message.getInt("id"))?.complete(message)
            else tabs[message.optString("sessionId")]?.onEvent(message.getString("method"), message.getJSONObject("params"))
            synchronized(lock) { lock.notifyAll() }
        }
        webSocket.request(1)
        return null
    }
}
