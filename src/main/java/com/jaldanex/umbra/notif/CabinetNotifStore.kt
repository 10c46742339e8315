/*
 * Keeps cabinet inbox notification state in a private SharedPreferences file: a watermark, a
 * bootstrapped flag, an etag, an unread count and a cached raw inbox JSON string. Every setter
 * writes with apply(), so each change is queued asynchronously and is read back from the same
 * preferences.
 */
package com.jaldanex.umbra.notif

import android.content.Context
import android.content.SharedPreferences

/** Persisted state for cabinet inbox notifications. */
class CabinetNotifStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var watermark: Long
        get() = prefs.getLong(KEY_WM, 0L)
        set(v) = prefs.edit().putLong(KEY_WM, v).apply()

    var bootstrapped: Boolean
        get() = prefs.getBoolean(KEY_BOOT, false)
        set(v) = prefs.edit().putBoolean(KEY_BOOT, v).apply()

    var etag: String
        get() = prefs.getString(KEY_ETAG, "") ?: ""
        set(v) = prefs.edit().putString(KEY_ETAG, v).apply()

    /**
     * Negative values are stored as zero, so unread never reads back below 0; for example, setting
     * -3 stores 0.
     */
    var unread: Int
        get() = prefs.getInt(KEY_UNREAD, 0)
        set(v) = prefs.edit().putInt(KEY_UNREAD, v.coerceAtLeast(0)).apply()

    fun cacheInboxJson(raw: String) = prefs.edit().putString(KEY_INBOX, raw).apply()
    fun inboxJson(): String = prefs.getString(KEY_INBOX, "[]") ?: ""

    companion object {
        private const val PREFS = "umbra_cabinet_notif"
        private const val KEY_WM = "watermark"
        private const val KEY_BOOT = "bootstrapped"
        private const val KEY_ETAG = "etag"
        private const val KEY_UNREAD = "unread"
        private const val KEY_INBOX = "inbox_json"
    }
}
