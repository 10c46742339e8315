/*
 * Keeps connection profiles and client settings as one JSON document in SharedPreferences, while
 * each profile's private key goes to KeystoreCredentials under the profile id. No parsed state is
 * cached: every public call runs read() to parse the JSON and rejoin keys from the Keystore,
 * copies the immutable State with its change, and persists it through write(), which saves keys
 * and blanks the saved ones before serializing. The constructor first runs a one-time migration of a single
 * legacy bundle. Battery-prompt flags live beside the document under their own key and bypass
 * State entirely.
 */
package com.jaldanex.umbra.data

import android.content.Context
import android.content.SharedPreferences
import com.jaldanex.umbra.protocol.Bundle
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Хранилище профилей клиента.
 *
 * Приватный ключ каждого профиля хранится в [KeystoreCredentials], остальное (label, publicKey, server…) —
 * в SharedPreferences `umbra` под `profiles_json`. В JSON на диске приватник не пишется, если Keystore его сохранил.
 *
 * Настройки клиента (RU-direct/автоконнект/автопереподключение/обновления/кабинет) живут рядом и
 * отдаются через [ClientSettings].
 */
class ProfileStore(context: Context) {
    /**
     * The application context is the one passed to every KeystoreCredentials load, save and
     * delete.
     */
    private val appCtx = context.applicationContext
    private val prefs: SharedPreferences =
        appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    init {
        // Runs before any read, so a legacy bundle already shows up in the first list() or
        // active() call.
        migrateLegacyIfNeeded()
    }

    /**
     * toList() hands out a copy, so callers cannot change the parsed state.
     */
    fun list(): List<Profile> = read().profiles.toList()

    fun activeId(): String = read().activeId

    fun active(): Profile? {
        val state = read()
        // Falls back to the first profile when activeId is blank or points at a removed profile;
        // null only when there are no profiles at all, so activeId() and active()?.id can differ.
        return state.profiles.find { it.id == state.activeId } ?: state.profiles.firstOrNull()
    }

    fun activeBundle(): Bundle? = active()?.bundle

    fun setActive(id: String) {
        val state = read()
        // Unknown id throws IllegalArgumentException and nothing is written.
        require(state.profiles.any { it.id == id }) { "профиль не найден" }
        write(state.copy(activeId = id))
    }

    /**
     * Сохраняет/обновляет профиль: ищет существующий по паре (publicKey, server), затем по паре
     * (privateKey, server); найденный перезаписывается, иначе добавляется новый.
     */
    fun upsert(bundle: Bundle): Profile {
        bundle.validate()
        val now = System.currentTimeMillis()
        val state = read()
        val profiles = state.profiles.toMutableList()
        // Public-key match wins over private-key match; blank public keys are skipped in the first
        // pass so profiles lacking one are never merged on that field alone. Example: stored (pub
        // "A", server "s1"), incoming (pub "A", server "s1") gives idx of the stored one.
        val idx =
            profiles.indexOfFirst {
                it.bundle.clientPublicKey.isNotBlank() &&
                    it.bundle.clientPublicKey == bundle.clientPublicKey &&
                    it.bundle.server == bundle.server
            }.takeIf { it >= 0 }
                ?: profiles.indexOfFirst {
                    it.bundle.clientPrivateKey == bundle.clientPrivateKey &&
                        it.bundle.server == bundle.server
                }
        val updated: Profile
        if (idx >= 0) {
            // copy keeps the existing id and createdAt; only label, bundle and updatedAt change.
            updated = profiles[idx].copy(label = labelOf(bundle), bundle = bundle, updatedAt = now)
            profiles[idx] = updated
        } else {
            // New id is the UUID's 32 hex digits with dashes removed, cut to the first 16.
            updated = Profile(
                id = UUID.randomUUID().toString().replace("-", "").take(16),
                label = labelOf(bundle),
                bundle = bundle,
                createdAt = now,
                updatedAt = now,
            )
            profiles.add(updated)
        }
        // Whether updated or added, the upserted profile always becomes active.
        write(state.copy(activeId = updated.id, profiles = profiles))
        return updated
    }

    fun delete(id: String) {
        val state = read()
        val profiles = state.profiles.filterNot { it.id == id }
        // The check runs before any Keystore or prefs change, so an unknown id has no side
        // effects.
        require(profiles.size < state.profiles.size) { "профиль не найден" }
        KeystoreCredentials.delete(appCtx, id)
        // Deleting the active profile moves activeId to the first remaining one, or to "" when the
        // list is now empty.
        write(
            state.copy(
                activeId = if (state.activeId != id) state.activeId else profiles.firstOrNull()?.id.orEmpty(),
                profiles = profiles,
            )
        )
    }

    fun settings(): ClientSettings = read().settings

    fun setSettings(next: ClientSettings) {
        write(read().copy(settings = next))
    }

    // --- короткие геттеры/сеттеры отдельных настроек ---

    fun ruDirect(): Boolean = settings().ruDirect
    /**
     * Reads state for the current settings, then setSettings reads again before writing the copy.
     */
    fun setRuDirect(on: Boolean) = setSettings(settings().copy(ruDirect = on))

    fun autoConnect(): Boolean = settings().autoConnect
    fun reconnect(): Boolean = settings().reconnect
    fun checkUpdates(): Boolean = settings().checkUpdates
    fun notifyCabinet(): Boolean = settings().notifyCabinet

    /** Однократный флаг показа мягкого запроса игнора оптимизации батареи. */
    fun batteryPromptShown(): Boolean = prefs.getBoolean(KEY_BATTERY_PROMPT, false)
    /**
     * Stored outside profiles_json, so write() and setSettings never touch it.
     */
    fun setBatteryPromptShown() = prefs.edit().putBoolean(KEY_BATTERY_PROMPT, true).apply()

    /**
     * Однократный перенос существующего одиночного профиля из легаси-ключа [KEY_LEGACY] в новую модель.
     * Приватник уезжает из JSON в Keystore в [write]. Идемпотентно: после переноса [KEY_PROFILES] уже есть,
     * повторно не срабатывает.
     */
    private fun migrateLegacyIfNeeded() {
        // The mere presence of profiles_json, even if it fails to parse, stops the migration.
        if (prefs.contains(KEY_PROFILES)) return
        val legacy = prefs.getString(KEY_LEGACY, null) ?: return
        // A legacy value that fails to parse is left in place and nothing is written.
        val bundle = runCatching { Bundle.parseJson(legacy) }.getOrNull() ?: return
        val now = System.currentTimeMillis()
        val single =
            Profile(
                id = UUID.randomUUID().toString().replace("-", "").take(16),
                label = labelOf(bundle),
                bundle = bundle,
                createdAt = now,
                updatedAt = now,
            )
        // write() поместит privateKey в Keystore и сериализует без него
        write(State(activeId = single.id, profiles = listOf(single), settings = ClientSettings.defaults()))
        // Removed only after write(), so the bundle stays in prefs until the new document has been
        // written.
        prefs.edit().remove(KEY_LEGACY).apply()
    }

    private fun read(): State {
        // No document yet means an empty state with a blank activeId.
        val raw = prefs.getString(KEY_PROFILES, null) ?: return State("", emptyList(), ClientSettings.defaults())
        // A profile entry that fails to parse is skipped, so the next write keeps the other
        // profiles and the settings; any other exception in parsing makes read() return an empty
        // state for the whole document.
        return runCatching {
            val o = JSONObject(raw)
            val arr = o.optJSONArray("profiles") ?: JSONArray()
            var migrated = false
            val profiles = ArrayList<Profile>()
            for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i) ?: continue
                val id = p.optString("id", null) ?: continue
                val stored = p.optJSONObject("bundle")?.toString() ?: continue
                // Stored bundles lack the private key, so parsing must not demand it.
                var bundle = runCatching { Bundle.parseJson(stored, requirePrivateKey = false) }.getOrNull() ?: continue
                val fromKeystore = KeystoreCredentials.load(appCtx, id)
                // A Keystore key takes precedence over whatever the JSON holds.
                if (!fromKeystore.isNullOrBlank()) {
                    bundle = bundle.copy(clientPrivateKey = fromKeystore)
                    // ключ ещё лежит в JSON на диске → перезаписать без него
                    val storedHasKey = p.getJSONObject("bundle").optString("client_private_key").isNotBlank()
                    // Marks the document for a rewrite, which blanks the key still present on
                    // disk.
                    if (storedHasKey) migrated = true
                } else if (bundle.clientPrivateKey.isNotBlank()) {
                    // старый формат: ключ лежал JSON'ом → переносим в Keystore и стираем с диска
                    val migratedOk = runCatching { KeystoreCredentials.save(appCtx, id, bundle.clientPrivateKey) }.isSuccess
                    if (migratedOk) migrated = true
                }
                profiles.add(
                    Profile(
                        id = id,
                        label = p.optString("label", labelOf(bundle)),
                        bundle = bundle,
                        createdAt = p.optLong("created_at", 0L),
                        updatedAt = p.optLong("updated_at", 0L),
                    )
                )
            }
            val defaults = ClientSettings.defaults()
            val settings = ClientSettings(
                ruDirect = if (o.has("ru_direct")) o.optBoolean("ru_direct", true) else defaults.ruDirect,
                autoConnect = if (o.has("auto_connect")) o.optBoolean("auto_connect", false) else defaults.autoConnect,
                reconnect = if (o.has("reconnect")) o.optBoolean("reconnect", true) else defaults.reconnect,
                checkUpdates = if (o.has("check_updates")) o.optBoolean("check_updates", true) else defaults.checkUpdates,
                notifyCabinet = if (o.has("notify_cabinet")) o.optBoolean("notify_cabinet", true) else defaults.notifyCabinet,
                diagOptIn = if (o.has("diag_opt_in")) o.optBoolean("diag_opt_in", false) else defaults.diagOptIn,
                // без сохранённого флага считаем запрос уже показанным
                diagPromptSeen = if (o.has("diag_prompt_seen")) o.optBoolean("diag_prompt_seen", false) else true,
                ruDirectBypassPackages = readStringList(o, "ru_direct_bypass_packages"),
                ruDirectBypassSites = readStringList(o, "ru_direct_bypass_sites"),
            )
            val state = State(o.optString("active_id"), profiles, settings)
            // write() does not call read(), so rewriting here cannot recurse; it also re-saves
            // every loaded key to the Keystore.
            if (migrated) write(state)
            state
        }.getOrElse { State("", emptyList(), ClientSettings.defaults()) }
    }

    private fun write(state: State) {
        val arr = JSONArray()
        for (p in state.profiles) {
            // приватник — в Keystore, на диск его не пишем, если Keystore его сохранил
            var saved = false
            if (p.bundle.clientPrivateKey.isNotBlank()) {
                // Runs for every profile with a key on each write.
                saved = runCatching { KeystoreCredentials.save(appCtx, p.id, p.bundle.clientPrivateKey) }.isSuccess
            }
            // The key is blanked once the Keystore holds it. A key it failed to save stays in the
            // JSON, and read() moves it to the Keystore later.
            val bundleClean = if (saved) p.bundle.copy(clientPrivateKey = "") else p.bundle
            val bundleJson = JSONObject(bundleClean.toJson())
            arr.put(
                JSONObject()
                    .put("id", p.id)
                    .put("label", p.label)
                    .put("created_at", p.createdAt)
                    .put("updated_at", p.updatedAt)
                    .put("bundle", bundleJson)
            )
        }
        val s = state.settings
        val root = JSONObject()
            .put("version", 2)
            .put("active_id", state.activeId)
            .put("ru_direct", s.ruDirect)
            .put("auto_connect", s.autoConnect)
            .put("reconnect", s.reconnect)
            .put("check_updates", s.checkUpdates)
            .put("notify_cabinet", s.notifyCabinet)
            .put("diag_opt_in", s.diagOptIn)
            .put("diag_prompt_seen", s.diagPromptSeen)
            .put("ru_direct_bypass_packages", toJsonArray(s.ruDirectBypassPackages))
            .put("ru_direct_bypass_sites", toJsonArray(s.ruDirectBypassSites))
            .put("profiles", arr)
        // apply() writes to disk in the background, but the next getString in this process already
        // sees the new value.
        prefs.edit().putString(KEY_PROFILES, root.toString()).apply()
    }

    /**
     * Immutable snapshot; every change goes through copy and a full write().
     */
    private data class State(
        val activeId: String,
        val profiles: List<Profile>,
        val settings: ClientSettings = ClientSettings.defaults(),
    )

    companion object {
        private const val PREFS = "umbra"
        private const val KEY_PROFILES = "profiles_json"
        private const val KEY_LEGACY = "client_bundle_json" // одиночный бандл старого формата — для миграции
        private const val KEY_BATTERY_PROMPT = "battery_prompt_shown"

        /**
         * Example: name " Home " gives "Home"; blank name and blank server give "Профиль".
         */
        fun labelOf(bundle: Bundle): String =
            bundle.name.trim().ifBlank { bundle.server.ifBlank { "Профиль" } }

        /** Массив строк из JSON: строки обрезаются, пустые отбрасываются. Нет ключа → пустой список. */
        private fun readStringList(o: JSONObject, key: String): List<String> {
            val arr = o.optJSONArray(key) ?: return emptyList()
            val out = ArrayList<String>()
            for (i in 0 until arr.length()) {
                val s = arr.optString(i).trim()
                if (s.isNotEmpty()) out.add(s)
            }
            return out
        }

        /**
         * Keeps list order, so read-back lists match what was stored apart from trimming and
         * dropped blanks.
         */
        private fun toJsonArray(items: List<String>): JSONArray = JSONArray().also { arr -> items.forEach { arr.put(it) } }
    }
}
