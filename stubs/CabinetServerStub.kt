// Stand-in for the cabinet (cabinet.example) and update servers (api.github.com, updates.example),
// used by tests and the start command: one HTTPS server on 127.0.0.1:443 with a self-signed
// certificate for the three names, which the hosts file stubs/hosts maps to loopback. It serves the
// notification feed (limit, since_id, max_id, ETag / 304), takes diagnostic POSTs and keeps them,
// and serves the latest-release JSON and downloads/meta.json, all from the files in stubs/data.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object CabinetServerStub {
    private val cert = SelfSignedCert.create("cabinet.example", "api.github.com", "updates.example")
    private var server: HttpsServer? = null

    /** The feed document: `{"items": [...]}`, newest item by highest id. */
    lateinit var feed: JSONObject
    /** GitHub's latest-release answer (tag_name, draft, prerelease, assets). */
    lateinit var release: JSONObject
    /** The site's downloads/meta.json. */
    lateinit var meta: JSONObject
    /** Bodies of the diagnostic POSTs, in arrival order. */
    val diagPosts = CopyOnWriteArrayList<JSONObject>()
    /** "METHOD host/path?query -> status" of every request. */
    val requests = CopyOnWriteArrayList<String>()

    /**
     * Starts the server once per JVM and reloads the data files on every call; returns the client
     * context that trusts the certificate, for the caller to make the default.
     */
    @Synchronized
    fun start(): SSLContext {
        fun load(name: String) = JSONObject(File("stubs/data/$name").readText())
        feed = load("notifications.json")
        release = load("release.json")
        meta = load("meta.json")
        diagPosts.clear()
        requests.clear()
        if (server == null) {
            server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(cert.serverContext())
                createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
                executor = Executors.newCachedThreadPool { r -> Thread(r, "cabinet-stub").apply { isDaemon = true } }
                start()
            }
        }
        return cert.trustingContext()
    }

    /** Adds a feed item with the next id and returns that id. */
    @Synchronized
    fun addNotification(title: String, body: String = "", href: String = ""): Long {
        val id = (items().maxOfOrNull { it.getLong("id") } ?: 0L) + 1
        feed.getJSONArray("items").put(
            JSONObject().put("id", id).put("kind", "news").put("title", title).put("body", body)
                .put("href", href).put("created_at", "2026-12-16T12:00:00Z"),
        )
        return id
    }

    private fun items(): List<JSONObject> = feed.getJSONArray("items").let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val (code, body) = when ("${ex.requestMethod} $host${ex.requestURI.path}") {
            "GET cabinet.example/api/client/notifications" -> feedAnswer(ex)
            "POST cabinet.example/api/client/diag" -> {
                diagPosts += JSONObject(ex.requestBody.readBytes().decodeToString())
                200 to "{\"ok\":true}"
            }
            "GET api.github.com/repos/example-dev/example-client/releases/latest" -> 200 to release.toString()
            "GET updates.example/downloads/meta.json" -> 200 to meta.toString()
            else -> 404 to "{}"
        }
        requests += "${ex.requestMethod} $host${ex.requestURI} -> $code"
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (code == 304) -1 else bytes.size.toLong())
        if (code != 304) ex.responseBody.write(bytes)
    }

    /** The ETag names the feed's state, so any query answers 304 while nothing has changed. */
    @Synchronized
    private fun feedAnswer(ex: HttpExchange): Pair<Int, String> {
        val q = ex.requestURI.query.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val all = items()
        val digest = MessageDigest.getInstance("SHA-256").digest(feed.toString().toByteArray())
        val etag = "\"" + digest.take(8).joinToString("") { "%02x".format(it) } + "\""
        ex.responseHeaders.add("ETag", etag)
        if (ex.requestHeaders.getFirst("If-None-Match") == etag) return 304 to ""
        val since = q["since_id"]?.toLongOrNull() ?: 0L
        val picked = all.filter { it.getLong("id") > since }.sortedByDescending { it.getLong("id") }
            .take(q["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 20)
        return 200 to JSONObject().put("items", JSONArray(picked))
            .put("max_id", all.maxOfOrNull { it.getLong("id") } ?: 0L).toString()
    }
}
