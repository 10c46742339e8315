/*
 * Identifies Samsung devices from the build brand and manufacturer strings, and holds a reflective
 * reader for Android system properties.
 */
package com.jaldanex.umbra.vpn

import android.os.Build

/**
 * OEM-specific device checks.
 */
object OemHints {

    fun isSamsungDevice(): Boolean =
        matchesSamsung(Build.BRAND) || matchesSamsung(Build.MANUFACTURER)

    /**
     * Case-insensitive exact match; a null build value yields false rather than throwing.
     */
    private fun matchesSamsung(value: String?): Boolean =
        value?.equals("samsung", ignoreCase = true) == true

    // Reads an Android system property via reflection; "" on any failure.
    private fun systemProperty(key: String): String {
        return try {
            val getMethod = Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java, String::class.java)
            getMethod.invoke(null, key, "") as String
        } catch (_: Throwable) {
            ""
        }
    }
}
