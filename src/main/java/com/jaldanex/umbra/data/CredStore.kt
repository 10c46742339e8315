/*
 * Forwards single-credential save, load and clear calls to a ProfileStore built from the given
 * context.
 */
package com.jaldanex.umbra.data

import android.content.Context
import com.jaldanex.umbra.protocol.Bundle

/**
 * DEPRECATED single-profile bridge. It operates on the active profile of ProfileStore, so the
 * multi-profile store is the single source of truth. Prefer ProfileStore directly.
 */
@Deprecated("Use ProfileStore")
class CredStore(context: Context) {
    private val store = ProfileStore(context)
    fun save(bundle: Bundle) { store.upsert(bundle) }
    fun load(): Bundle? = store.activeBundle()
    /**
     * Deletes the active profile by its id; does nothing when active() returns null.
     */
    fun clear() { store.active()?.let { store.delete(it.id) } }
}
