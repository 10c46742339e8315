/*
 * Fetches the notification feed with a GET request, sending a limit, an optional since id and an
 * ETag for conditional requests, and parses the JSON reply into a CabinetNotifFeed. resolveHref
 * turns an item's href into a link on the same origin or falls back to the app page.
 */
package com.jaldanex.umbra.notif

import com.jaldanex.umbra.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** HTTP-клиент ленты уведомлений Кабинета (`GET /api/client/notifications`). */
object CabinetNotifClient {
    private const val FEED = "https://cabinet.example/api/client/notifications"

    /**
     * @return null при сетевой/серверной ошибке; пустой [CabinetNotifFeed.items] если новых нет (304)
     */
    fun fetch(sinceId: Long = 0L, limit: Int = 20, etag: String = ""): CabinetNotifFeed? {
        return try {
            val url = buildString {
                append(FEED)
                // The limit is clamped to 1..50 (0 becomes 1, 100 becomes 50), and since_id is
                // sent only for positive ids.
                append("?limit=").append(limit.coerceIn(1, 50))
                if (sinceId > 0L) append("&since_id=").append(sinceId)
            }
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "UmbraClient/${BuildConfig.VERSION_NAME} (android)")
                // A non-blank ETag makes the request conditional, so the server can answer 304
                // when nothing has changed.
                if (etag.isNotBlank()) setRequestProperty("If-None-Match", etag)
            }
            try {
                val code = conn.responseCode
                val outEtag = conn.getHeaderField("ETag").orEmpty()
                // For 304 the feed is empty with maxId 0 and carries whatever ETag the response
                // sent, possibly an empty one.
                if (code == 304) {
                    return CabinetNotifFeed(emptyList(), 0L, outEtag)
                }
                // Any status other than 200 or 304 yields null, as does any exception, including
                // malformed JSON.
                if (code != 200) return null
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(body)
                // A missing items array gives an empty list, and missing fields default to 0 or an
                // empty string.
                CabinetNotifFeed(parseItems(root.optJSONArray("items")), root.optLong("max_id"), outEtag)
            } finally {
                // Runs on every path, including the early 304 and non-200 returns.
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    /** The items of a feed's (or the cached inbox's) array; null gives an empty list. */
    fun parseItems(arr: JSONArray?): List<CabinetNotifItem> = List(arr?.length() ?: 0) {
        val o = arr!!.getJSONObject(it)
        CabinetNotifItem(
            id = o.optLong("id"),
            kind = o.optString("kind"),
            title = o.optString("title"),
            body = o.optString("body"),
            href = o.optString("href"),
            createdAt = o.optString("created_at"),
        )
    }

    /**
     * Blank, javascript: and data: links go to the app page, and a root-relative path such as
     * /news/1 gets the origin prepended. A protocol-relative //host falls back, and absolute links
     * are kept only when they equal the origin or continue it with a slash.
     */
    fun resolveHref(href: String): String {
        val h = href.trim()
        if (h.isEmpty()) return "https://cabinet.example/app"
        val lower = h.lowercase()
        if (lower.startsWith("javascript:") || lower.startsWith("data:")) return "https://cabinet.example/app"
        if (h.startsWith("/") && !h.startsWith("//")) return "https://cabinet.example$h"
        if (lower == "https://cabinet.example" || lower.startsWith("https://cabinet.example/")) return h
        return "https://cabinet.example/app"
    }
}
