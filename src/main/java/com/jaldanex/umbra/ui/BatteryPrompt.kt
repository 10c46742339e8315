/*
 * Asks at most once for the app to be exempted from battery optimization, recording the ask in
 * ProfileStore before a dialog whose allow button opens system settings.
 */
package com.jaldanex.umbra.ui

import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import com.jaldanex.umbra.R
import com.jaldanex.umbra.data.ProfileStore

/**
 * One-time prompt to allow battery-optimization exemption. No-op if already
 * shown or already exempt.
 */
object BatteryPrompt {
    fun maybeAsk(activity: android.app.Activity, store: ProfileStore) {
        if (store.batteryPromptShown()) return
        // With no PowerManager, the prompt is marked shown and never tried again.
        val pm = activity.getSystemService(PowerManager::class.java) ?: run {
            store.setBatteryPromptShown()
            return
        }
        if (pm.isIgnoringBatteryOptimizations(activity.packageName)) {
            store.setBatteryPromptShown()
            return
        }
        // The ask is marked shown before the dialog appears, so a finishing activity or a
        // dismissed dialog still counts as the one ask.
        store.setBatteryPromptShown()
        if (activity.isFinishing) return
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle(R.string.battery_prompt_title)
            .setMessage(R.string.battery_prompt_body)
            .setPositiveButton(R.string.battery_prompt_allow) { _, _ ->
                openIgnoreBatteryOptimizations(activity)
            }
            .setNegativeButton(R.string.battery_prompt_later, null)
            .show()
    }

    fun openIgnoreBatteryOptimizations(activity: android.app.Activity) {
        try {
            val pm = activity.getSystemService(PowerManager::class.java)
            // Only an app that is not yet exempt gets the direct exemption request. With no
            // PowerManager, or an app already exempt, the app's details page opens instead.
            if (pm != null && !pm.isIgnoringBatteryOptimizations(activity.packageName)) {
                activity.startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(android.net.Uri.parse("package:${activity.packageName}")),
                )
            } else {
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(android.net.Uri.parse("package:${activity.packageName}")),
                )
            }
        } catch (_: Throwable) {
        }
    }
}
