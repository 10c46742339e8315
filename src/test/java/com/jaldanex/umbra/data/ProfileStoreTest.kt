/*
 * Exercises ProfileStore under Robolectric against the app's "umbra" shared preferences, with the
 * keystore provider from AndroidKeyStoreStub installed before each test. The tests check four
 * things. Private keys never appear in the stored profiles JSON, yet a new store instance reads
 * them back. Upserting the same server and key updates in place. The active profile is chosen,
 * moved and recovered in set ways. Legacy single-bundle data migrates on construction. Several
 * tests edit the raw JSON directly to reach states the store's own methods do not produce, such as
 * a dangling active id or a profile entry with a missing field.
 */
package com.jaldanex.umbra.data

import android.content.Context
import com.jaldanex.umbra.protocol.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.Security
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class ProfileStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Read directly so tests can inspect and alter the raw "profiles_json" and
     * "client_bundle_json" values the store writes.
     */
    private val prefs = ctx.getSharedPreferences("umbra", Context.MODE_PRIVATE)
    /**
     * Every bundle shares the same server public key and address, so profiles differ only by
     * server, private key and name.
     */
    private fun bundle(server: String, key: String, name: String = "") =
        Bundle(server = server, serverPublicKey = "SPUB", clientPrivateKey = key, address = "10.8.0.2/32", name = name)

    /**
     * Runs before every test; the test that removes the provider also reinstalls it itself in a
     * finally block.
     */
    @Before
    fun setUp() = AndroidKeyStoreStub.install()

    @Test
    fun upsertSealsThePrivateKeyAndUpdatesByKey() {
        val store = ProfileStore(ctx)
        val first = store.upsert(bundle("a.example:443", "SECRET-A", "A"))
        // The plain key must be absent from the serialized profiles while a new ProfileStore still
        // returns it, so the value survives only through the keystore, not through this instance's
        // memory.
        assertFalse(prefs.getString("profiles_json", "")!!.contains("SECRET-A"))
        assertEquals("SECRET-A", ProfileStore(ctx).active()!!.bundle.clientPrivateKey)
        // Same server and key with a new name: the id stays the same and the only label becomes
        // A2.
        val again = store.upsert(bundle("a.example:443", "SECRET-A", "A2"))
        assertEquals(first.id, again.id)
        assertEquals(listOf("A2"), store.list().map { it.label })
    }

    @Test
    fun activeFallsBackAndMovesOnDelete() {
        val store = ProfileStore(ctx)
        assertNull(store.active())
        val a = store.upsert(bundle("a:1", "ka"))
        val b = store.upsert(bundle("b:1", "kb"))
        // The most recently upserted profile becomes active.
        assertEquals(b.id, store.activeId())
        store.delete(b.id)
        // Deleting the active profile moves the active id to the profile that remains.
        assertEquals(a.id, store.activeId())
        val c = store.upsert(bundle("c:1", "kc"))
        store.setActive(a.id)
        store.setActive(c.id)
        // Unknown ids are rejected with IllegalArgumentException by both setActive and delete.
        assertThrows(IllegalArgumentException::class.java) { store.setActive("nope") }
        assertThrows(IllegalArgumentException::class.java) { store.delete("nope") }
        // an active id that names no profile falls back to the first
        val json = prefs.getString("profiles_json", "")!!
        // Relies on the JSON holding exactly "active_id":"<id>" with no spaces; if the
        // serialization spacing differed, replace would change nothing and the fallback would go
        // untested.
        prefs.edit().putString("profiles_json", json.replace("\"active_id\":\"${c.id}\"", "\"active_id\":\"gone\"")).commit()
        assertEquals("a:1", store.active()!!.bundle.server)
    }

    @Test
    fun settingsRoundTripAndLegacyMigration() {
        // Seeds the legacy single-bundle key before any store exists, so migration must happen
        // when the store is constructed.
        prefs.edit().putString("client_bundle_json", bundle("old:443", "OLD-KEY", "Old").toJson()).commit()
        val store = ProfileStore(ctx)
        assertEquals(listOf("Old"), store.list().map { it.label })
        // After migration the legacy key is removed and its private key is kept out of
        // profiles_json like any other profile's.
        assertFalse(prefs.contains("client_bundle_json"))
        assertFalse(prefs.getString("profiles_json", "")!!.contains("OLD-KEY"))
        assertEquals("OLD-KEY", store.activeBundle()!!.clientPrivateKey)
        val next = ClientSettings(ruDirect = false, autoConnect = true, reconnect = false, checkUpdates = false,
            notifyCabinet = false, diagOptIn = true, diagPromptSeen = true,
            ruDirectBypassPackages = listOf("ru.bank"), ruDirectBypassSites = listOf("example.ru"))
        store.setSettings(next)
        // A new instance must read back every ClientSettings field, including both bypass lists,
        // and writing settings must leave the profiles in place.
        assertEquals(next, ProfileStore(ctx).settings())
        assertTrue(ProfileStore(ctx).list().isNotEmpty())
    }

    @Test
    fun keyTheKeystoreCannotSaveIsKeptUntilItCan() {
        // With the provider removed the key cannot be sealed during upsert; after reinstalling, a
        // new store must still return the key, and profiles_json must still not hold it in plain
        // text.
        Security.removeProvider("AndroidKeyStore")
        try {
            ProfileStore(ctx).upsert(bundle("a:1", "SECRET-A"))
        } finally {
            AndroidKeyStoreStub.install()
        }
        assertEquals("SECRET-A", ProfileStore(ctx).active()!!.bundle.clientPrivateKey)
        assertFalse(prefs.getString("profiles_json", "")!!.contains("SECRET-A"))
    }

    @Test
    fun oneBadProfileEntryLeavesTheOthersAndSettingsOnWrite() {
        val store = ProfileStore(ctx)
        store.upsert(bundle("a:1", "ka", "A"))
        store.upsert(bundle("b:1", "kb", "B"))
        store.setSettings(ClientSettings(reconnect = false))
        // Renames "server" to "srv" in profile a only, making that entry unreadable while b and
        // the settings stay intact.
        prefs.edit().putString("profiles_json", prefs.getString("profiles_json", "")!!.replace("\"server\":\"a:1\"", "\"srv\":\"a:1\"")).commit()
        // A write after the corruption must still succeed: list() drops the bad entry, and the
        // settings keep reconnect=false alongside the new ruDirect=false.
        store.setRuDirect(false)
        assertEquals(listOf("B"), store.list().map { it.label })
        assertEquals(ClientSettings(reconnect = false, ruDirect = false), store.settings())
    }
}
