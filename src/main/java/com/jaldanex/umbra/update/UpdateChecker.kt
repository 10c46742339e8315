/*
 * Decides whether a newer Android TV APK exists by asking two sources in turn and caching the
 * answer. check first serves a fresh cached result, then tries the GitHub latest-release JSON,
 * then the site metadata JSON. It stores whatever it settles on through remember. Both fetchers
 * return null on any failure, non-200 status or missing download link, and that null is what lets
 * check fall through to the next source. parseSiteMeta and absoluteSiteUrl turn the site JSON into
 * absolute links, while isNewer and parse do the numeric version comparison.
 */
package com.jaldanex.umbra.update

import com.jaldanex.umbra.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Сверяет локальную версию с последним стабильным релизом.
 *
 * Порядок источников:
 * 1) GET GitHub releases/latest;
 * 2) GET [META_URL] на сайте — если GitHub не дал результата.
 */
object UpdateChecker {

    private const val API =
        "https://api.github.com/repos/example-dev/example-client/releases/latest"

    /** JSON с версиями и путями к APK. */
    const val META_URL = "https://updates.example/downloads/meta.json"

    const val SITE_ORIGIN = "https://updates.example"

    /** Время жизни кэша проверки. */
    private const val CACHE_TTL_MS = 12 * 60 * 60 * 1000L

    /**
     * Only remember writes cached and cachedAt, always together, and they are read without
     * locking; 12 * 60 * 60 * 1000 gives a lifetime of 43,200,000 ms.
     */
    @Volatile
    private var cached: UpdateResult? = null

    @Volatile
    private var cachedAt: Long = 0L

    /**
     * Проверяет обновление APK для Android TV.
     *
     * @param force пропустить кэш.
     */
    fun check(
        localVersion: String,
        force: Boolean = false,
    ): UpdateResult {
        val now = System.currentTimeMillis()
        // The field is read once into a local, so the checks and the returned value refer to the
        // same object.
        val hit = cached
        // A hit also requires the same localVersion, so after the app updates itself, an answer
        // computed for the old version is not reused.
        if (!force &&
            hit != null &&
            now - cachedAt < CACHE_TTL_MS &&
            hit.localVersion == localVersion
        ) {
            return hit
        }

        // Any non-null GitHub answer ends the search without touching the site, including the
        // available=false result for drafts and prereleases.
        val github = checkGitHub(localVersion, BuildConfig.UPDATE_ASSET_APK)
        if (github != null) {
            remember(github)
            return github
        }

        val site = checkSiteMeta(localVersion, BuildConfig.UPDATE_ASSET_APK)
        // When both sources fail, an unavailable result is still cached, so repeated calls within
        // the lifetime make no requests.
        val result = site ?: UpdateResult(
            available = false,
            localVersion = localVersion,
        )
        remember(result)
        return result
    }

    private fun checkGitHub(localVersion: String, assetName: String): UpdateResult? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(API).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/vnd.github+json")
                setRequestProperty(
                    "User-Agent",
                    "UmbraClient/$localVersion ($assetName)",
                )
            }
            // Any non-200 status returns null, so check falls back to the site metadata.
            if (conn.responseCode != 200) {
                return null
            }

            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            if (json.optBoolean("draft", false) || json.optBoolean("prerelease", false)) {
                return UpdateResult(available = false, localVersion = localVersion)
            }

            // A tag such as "v1.4.0" becomes "1.4.0"; only one leading v or V is removed.
            val remote = json.optString("tag_name", "")
                .trim()
                .removePrefix("v")
                .removePrefix("V")
            val releaseUrl = json.optString("html_url", "")

            val assets = json.optJSONArray("assets")
            var downloadUrl = ""
            if (assets != null) {
                for (i in 0 until assets.length()) {
                    val asset = assets.getJSONObject(i)
                    // Only the first asset whose name matches exactly is used; a release without
                    // that APK yields null, and the site is tried instead.
                    if (asset.optString("name") == assetName) {
                        downloadUrl = asset.optString("browser_download_url", "")
                        break
                    }
                }
            }
            if (downloadUrl.isBlank()) {
                return null
            }

            val newer = isNewer(localVersion, remote)
            UpdateResult(
                available = newer,
                localVersion = localVersion,
                remoteVersion = remote,
                downloadUrl = downloadUrl,
                releaseUrl = releaseUrl,
            )
        } catch (e: Exception) {
            // Malformed JSON, network errors and timeouts all collapse to null, the fallback
            // signal.
            null
        } finally {
            // disconnect runs on every path, including the early returns inside try.
            conn?.disconnect()
        }
    }

    private fun checkSiteMeta(localVersion: String, assetName: String): UpdateResult? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(META_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty(
                    "User-Agent",
                    "UmbraClient/$localVersion ($assetName)",
                )
            }
            if (conn.responseCode != 200) {
                return null
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            parseSiteMeta(body, localVersion, assetName)
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    fun parseSiteMeta(
        body: String,
        localVersion: String,
        assetName: String,
    ): UpdateResult? {
        val json = JSONObject(body)
        // Any asset name other than the TV APK reads the "android" section instead of
        // "android_tv".
        val platformKey = if (assetName == "umbra-android-tv.apk") "android_tv" else "android"
        val plat = json.optJSONObject(platformKey) ?: return null

        // The platform's own version wins; the top-level version is used only when the platform
        // entry's version is missing or blank.
        var remote = plat.optString("version", "").trim()
        if (remote.isEmpty()) {
            remote = json.optString("version", "").trim()
        }
        remote = remote.removePrefix("v").removePrefix("V")
        if (remote.isEmpty()) {
            return null
        }

        // An explicit url is preferred; otherwise a bare file name like "a.apk" becomes
        // "/downloads/a.apk", which absoluteSiteUrl then prefixes with SITE_ORIGIN.
        val pathOrUrl = plat.optString("url", "").trim()
            .ifEmpty {
                plat.optString("file", "").trim().let { file ->
                    if (file.isEmpty()) "" else "/downloads/$file"
                }
            }
        val downloadUrl = absoluteSiteUrl(pathOrUrl)
        if (downloadUrl.isEmpty()) {
            return null
        }

        val newer = isNewer(localVersion, remote)
        return UpdateResult(
            available = newer,
            localVersion = localVersion,
            remoteVersion = remote,
            downloadUrl = downloadUrl,
            releaseUrl = "$SITE_ORIGIN/downloads",
        )
    }

    /**
     * Absolute http or https links pass through unchanged; anything else is treated as a site
     * path, so "x/y.apk" becomes SITE_ORIGIN + "/x/y.apk", and blank input gives "".
     */
    fun absoluteSiteUrl(pathOrUrl: String): String {
        val trimmed = pathOrUrl.trim()
        if (trimmed.isEmpty()) {
            return ""
        }
        if (trimmed.startsWith("https://") || trimmed.startsWith("http://")) {
            return trimmed
        }
        val path = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        return "$SITE_ORIGIN$path"
    }

    private fun remember(r: UpdateResult) {
        cached = r
        cachedAt = System.currentTimeMillis()
    }

    /** true, если [remote] новее [local] (SemVer major.minor.patch). */
    fun isNewer(local: String, remote: String): Boolean {
        // Any unparsable version makes the answer false, so a bad tag never offers an update.
        val l = parse(local) ?: return false
        val r = parse(remote) ?: return false
        // Compares major, minor and patch from left to right; for local "1.9.3" and remote
        // "1.10.0", the minors 9 < 10 decide true, and equal versions give false.
        for (i in 0 until 3) {
            if (l[i] != r[i]) {
                return l[i] < r[i]
            }
        }
        return false
    }

    private fun parse(version: String): IntArray? {
        // Suffixes after '-' or '+' are dropped, so "2.0.1-beta+7" compares as 2.0.1.
        val core = version.trim()
            .removePrefix("v")
            .removePrefix("V")
            .split('-', '+')
            .first()
        if (core.isEmpty()) {
            return null
        }
        val parts = core.split('.')
        val out = IntArray(3)
        // Missing parts stay 0, so "1.2" is 1.2.0; parts past the third are ignored, and a
        // non-numeric part such as "1.x" makes the whole version null.
        for (i in 0 until minOf(3, parts.size)) {
            out[i] = parts[i].toIntOrNull() ?: return null
        }
        return out
    }
}
