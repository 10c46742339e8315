/*
 * Shows a one-time yes/no dialog about diagnostics capture and saves the answer through
 * ProfileStore. Every path, including both early skips, ends in onSettled, so the caller can rely
 * on it to continue its flow.
 */
package com.jaldanex.umbra.ui

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.jaldanex.umbra.R
import com.jaldanex.umbra.data.ProfileStore

/**
 * Asks once whether diagnostics capture should be enabled. [onSettled] runs after the
 * answer is stored, or right away when the prompt was already seen or the activity is
 * finishing.
 */
object DiagPrompt {
    fun maybeAsk(activity: Activity, store: ProfileStore, onSettled: () -> Unit) {
        // Checked before anything else, so once any answer is stored the dialog never appears
        // again.
        if (store.settings().diagPromptSeen) { onSettled(); return }
        if (activity.isFinishing) { onSettled(); return }
        AlertDialog.Builder(activity)
            .setTitle(R.string.diag_prompt_title)
            .setMessage(R.string.diag_prompt_body)
            .setCancelable(true)
            .setPositiveButton(R.string.diag_prompt_yes) { _, _ ->
                store.setSettings(store.settings().copy(diagOptIn = true, diagPromptSeen = true))
                onSettled()
            }
            .setNegativeButton(R.string.diag_prompt_no) { _, _ ->
                store.setSettings(store.settings().copy(diagOptIn = false, diagPromptSeen = true))
                onSettled()
            }
            .setOnCancelListener {
                // Cancelling counts as declining and still marks the prompt seen, so it is not
                // repeated. Each handler re-reads settings() before copy, which keeps the other
                // fields.
                store.setSettings(store.settings().copy(diagOptIn = false, diagPromptSeen = true))
                onSettled()
            }
            .create()
            .apply {
                show()
            }
    }
}
