/*
 * Runs the cabinet inbox for a screen. While started and enabled it fetches the feed on a
 * one-thread executor with the stored etag and watermark. The first successful fetch only sets the
 * watermark; later items above it raise the unread count, post one system notification and move
 * the watermark. The inbox is cached as JSON in CabinetNotifStore and the items and the unread
 * count are handed to the screen on the main thread.
 */
package com.jaldanex.umbra.notif

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.jaldanex.umbra.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Лента уведомлений Кабинета для экрана: загрузка, счётчик непрочитанных, системное уведомление. */
class CabinetNotifHost(
    private val activity: Activity,
    private val notifyEnabled: () -> Boolean,
    /** Kept for the screens; no layout holds a footer for it to act on. */
    val disconnectedFooterOnly: Boolean = false,
    private val onUnreadChanged: (Int) -> Unit,
    private val onItemsChanged: (List<CabinetNotifItem>) -> Unit,
) {
    private val store = CabinetNotifStore(activity)

    /** Non-null only between onStart and onStop; results of a replaced executor are dropped. */
    private var exec: ExecutorService? = null

    fun onStart() {
        if (exec == null) exec = Executors.newSingleThreadExecutor()
        sync(full = false)
    }

    fun onStop() {
        exec?.shutdownNow()
        exec = null
    }

    fun markRead() {
        store.unread = 0
    }

    /** Fetches the whole list again, without since id or etag. */
    fun refreshInbox() = sync(full = true)

    private fun sync(full: Boolean) {
        val ex = exec ?: return
        if (!notifyEnabled()) return
        ex.execute {
            val wm = store.watermark
            val feed = CabinetNotifClient.fetch(
                sinceId = if (full) 0L else wm,
                etag = if (full) "" else store.etag,
            )
            // A failed fetch changes nothing; the cached list and count are still shown.
            if (feed != null) {
                if (feed.etag.isNotBlank()) store.etag = feed.etag
                val fresh = feed.items.filter { it.id > wm }
                // A full list replaces the cache; an incremental one (empty on 304) goes on top.
                val list = if (full) feed.items
                else (feed.items + parse(store.inboxJson())).distinctBy { it.id }.take(50)
                store.cacheInboxJson(JSONArray(list.map { toJson(it) }).toString())
                if (!store.bootstrapped) {
                    store.bootstrapped = true
                } else if (fresh.isNotEmpty()) {
                    store.unread = store.unread + fresh.size
                    alert(fresh)
                }
                store.watermark = maxOf(wm, feed.maxId, fresh.maxOfOrNull { it.id } ?: 0L)
            }
            val items = parse(store.inboxJson())
            activity.runOnUiThread {
                if (exec !== ex) return@runOnUiThread
                onItemsChanged(items)
                // Read here, so a markRead made while the fetch ran is not undone.
                onUnreadChanged(store.unread)
            }
        }
    }

    private fun alert(fresh: List<CabinetNotifItem>) {
        val nm = activity.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, activity.getString(R.string.notif_cabinet_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = activity.getString(R.string.notif_cabinet_channel_desc) },
        )
        val top = fresh.maxBy { it.id }
        val open = PendingIntent.getActivity(
            activity, 0, Intent(activity, activity.javaClass),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        nm.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(activity, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_umbra)
                .setContentTitle(top.title)
                .setContentText(top.body)
                .setNumber(fresh.size)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
    }

    private fun toJson(i: CabinetNotifItem) = JSONObject().put("id", i.id).put("kind", i.kind)
        .put("title", i.title).put("body", i.body).put("href", i.href).put("created_at", i.createdAt)

    private fun parse(raw: String): List<CabinetNotifItem> =
        runCatching { CabinetNotifClient.parseItems(JSONArray(raw)) }.getOrDefault(emptyList())

    companion object {
        private const val CHANNEL = "umbra_cabinet"
        private const val NOTIFICATION_ID = 43
    }
}
