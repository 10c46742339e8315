/*
 * Reads the first clipboard item as trimmed text, coercing non-text items, and reports Ok, Empty
 * or TooLarge against a UTF-8 byte limit of 256 KiB by default.
 */
package com.jaldanex.umbra.ui

import android.content.ClipboardManager
import android.content.Context
import java.nio.charset.StandardCharsets

object ClipboardImport {
    sealed class Result {
        data class Ok(val text: String) : Result()
        data object Empty : Result()
        data object TooLarge : Result()
    }

    const val MAX_BYTES = 256 * 1024

    fun readCapped(context: Context, maxBytes: Int = MAX_BYTES): Result {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip ?: return Result.Empty
        if (clip.itemCount < 1) return Result.Empty
        val item = clip.getItemAt(0)
        val direct = item.text
        if (direct != null) return cappedFromCharSequence(direct, maxBytes)
        val coerced = item.coerceToText(context) ?: return Result.Empty
        return cappedFromCharSequence(coerced, maxBytes)
    }

    private fun cappedFromCharSequence(cs: CharSequence, maxBytes: Int): Result {
        // This is a cheap early exit: every UTF-16 char takes at least one UTF-8 byte, so more
        // chars than maxBytes means too many bytes. It runs before trimming, so surrounding
        // whitespace counts here.
        if (cs.length > maxBytes) return Result.TooLarge
        val s = cs.toString().trim()
        if (s.isEmpty()) return Result.Empty
        if (s.toByteArray(StandardCharsets.UTF_8).size > maxBytes) return Result.TooLarge
        return Result.Ok(s)
    }
}
