/*
 * Sends opt-in diagnostic events as JSON over HTTP POST without blocking the caller. classify
 * turns a raw error message into a short error class and netType reports the active transport.
 * emit checks the settings and the bundle's credentials and merges bursts of transport drops. It
 * then hands the request to a one-thread executor, so reports are sent one at a time in the order
 * they were queued, and send failures are ignored.
 */
package com.jaldanex.umbra.diag

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.jaldanex.umbra.BuildConfig
import com.jaldanex.umbra.data.ProfileStore
import com.jaldanex.umbra.protocol.Bundle
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Диагностика в Кабинет (`POST /api/client/diag`).
 * Шлём только при `diag_opt_in` в настройках и непустых `diag_token`/`config_id` в [Bundle].
 */
object DiagReporter {
    private const val ENDPOINT = "https://cabinet.example/api/client/diag"
    /**
     * Window in which repeated transport-drop reports collapse into one.
     */
    private const val TRANSPORT_COALESCE_MS = 8_000L
    private val exec = Executors.newSingleThreadExecutor()
    /**
     * Time of the last transport-drop report that was let through; it starts at zero, so the first
     * one always passes.
     */
    private val lastTransportDropAt = AtomicLong(0L)

    /**
     * Branches are tried top to bottom on the lowercased text, so earlier ones win: "TLS handshake
     * timed out" gives timeout, "EOFException during handshake" gives acl_reject, and a bare
     * "EOFException" falls through to transport_drop; null or blank input gives other.
     */
    fun classify(raw: String?): String {
        val s = raw?.lowercase().orEmpty()
        if (s.isBlank()) return "other"
        return when {
            "permission" in s || "establish()" in s -> "vpn_permission"
            "timeout" in s || "timed out" in s -> "timeout"
            "refused" in s || "unreachable" in s || "unknown host" in s || "unable to resolve" in s -> "unreachable"
            "spki pin mismatch" in s || "pin mismatch" in s || "tls_insecure is not allowed" in s ||
                "certificate" in s || "ssl" in s || "tls" in s || "trust" in s -> "tls_pin"
            "eof" in s && ("handshake" in s || "hs2" in s || "unauthorized" in s) -> "acl_reject"
            "handshake" in s || "unauthorized" in s || "acl" in s -> "acl_reject"
            "scheme" in s || "invalid" in s || "parse" in s || "required" in s || "toml" in s || "нет кредов" in s -> "bad_config"
            "eofexception" in s || s.trim() == "eof" || "connection reset" in s || "broken pipe" in s ||
                "forcibly closed" in s || "connection abort" in s -> "transport_drop"
            else -> "other"
        }
    }

    /**
     * Returns unknown when the service, the active network or its capabilities are absent; Wi-Fi
     * is checked first, so a network with both Wi-Fi and cellular reports wifi.
     */
    fun netType(ctx: Context): String {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "unknown"
        val net = cm.activeNetwork ?: return "unknown"
        val caps = cm.getNetworkCapabilities(net) ?: return "unknown"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    }

    /**
     * The bundle default is read from the store at call time, and a missing opt-in, bundle, token
     * or config id drops the event silently.
     */
    fun emit(
        ctx: Context,
        store: ProfileStore,
        mode: String,
        reason: String = "",
        sessionSec: Int = 0,
        bundle: Bundle? = store.activeBundle(),
    ) {
        val st = store.settings()
        if (!st.diagOptIn) return
        val b = bundle ?: return
        if (b.diagToken.isBlank() || b.configId.isBlank()) return
        // With a drop accepted at 10000 ms, another at 15000 ms is skipped (5000 < 8000), while
        // one at 18500 ms is sent and becomes the new reference.
        if ((mode == "error" || mode == "disconnect") && reason == "transport_drop") {
            val now = System.currentTimeMillis()
            val prev = lastTransportDropAt.get()
            if (now - prev < TRANSPORT_COALESCE_MS) return
            lastTransportDropAt.set(now)
        }
        // Taken on the calling thread before queuing, so it reflects the network at the moment of
        // the event.
        val net = netType(ctx.applicationContext)
        exec.execute {
            val body = try {
                // Session length is clamped to 0..86400 seconds, so -5 becomes 0 and 100000
                // becomes 86400; if building the body fails, the report is abandoned.
                JSONObject()
                    .put("config_id", b.configId)
                    .put("diag_token", b.diagToken)
                    .put("platform", "android")
                    .put("app_version", BuildConfig.VERSION_NAME)
                    .put("event", mode)
                    .put("error_class", reason)
                    .put("net", net)
                    .put("session_sec", sessionSec.coerceIn(0, 86_400))
                    .toString()
            } catch (_: Exception) {
                return@execute
            }
            try {
                val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8000
                    readTimeout = 8000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                }
                try {
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    // Reading the status code makes the request complete; the value itself is not
                    // used.
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) {
                // best-effort: ошибки отправки игнорируются
            }
        }
    }
}
