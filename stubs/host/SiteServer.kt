package host

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stands in for a platform's web site: serves the pages in stubs/site on 127.0.0.1 (a free port),
 * /NAME from NAME.html and every /p/ID from p.html, and keeps each post the compose page sends to
 * /post, answering with its number.
 */
class SiteServer(private val pages: File = File("stubs/site")) : AutoCloseable {
    val posts = CopyOnWriteArrayList<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val name = if (path.startsWith("/p/")) "p" else path.removePrefix("/")
            val page = File(pages, "$name.html")
            val (code, body) = when {
                exchange.requestMethod == "POST" && path == "/post" -> {
                    posts.add(JSONObject(exchange.requestBody.readBytes().decodeToString()))
                    200 to posts.size.toString()
                }
                name.matches(Regex("[a-z]+")) && page.isFile -> 200 to page.readText()
                else -> 404 to "Not found"
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", if (code == 200 && path != "/post") "text/html; charset=utf-8" else "text/plain")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
