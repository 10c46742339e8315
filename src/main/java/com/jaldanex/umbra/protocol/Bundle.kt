package com.jaldanex.umbra.protocol

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

data class Bundle(
    val server: String,
    val serverPublicKey: String,
    val clientPrivateKey: String,
    val address: String,
    val dns: List<String> = emptyList(),
    val name: String = "",
    val tlsInsecure: Boolean = false,
    val tlsCertPin: String = "",
    val clientPublicKey: String = "",
    val plan: String = "",
    val showAds: Boolean = false,
    val diagToken: String = "",
    val configId: String = "",
) {
    /**
     * Throws IllegalArgumentException, via require, on the first blank field of the four needed to
     * connect; optional fields are not checked.
     */
    fun validate() {
        require(server.isNotBlank()) { "server is required" }
        require(serverPublicKey.isNotBlank()) { "server_public_key is required" }
        require(clientPrivateKey.isNotBlank()) { "private key is required" }
        require(address.isNotBlank()) { "address is required" }
    }

    fun toJson(): String = JSONObject().apply {
        // The format marker is written on every call, but parseJson never reads it.
        put("v", 1)
        put("server", server)
        put("server_public_key", serverPublicKey)
        // Both key fields are always written, even when empty. The optional fields below are
        // written only when non-blank, and parseJson's optString reads a missing key back as "",
        // so they round-trip unchanged.
        put("client_private_key", clientPrivateKey)
        put("client_public_key", clientPublicKey)
        put("address", address)
        put("name", name)
        put("tls_insecure", tlsInsecure)
        if (tlsCertPin.isNotBlank()) put("tls_cert_pin", tlsCertPin)
        if (plan.isNotBlank()) put("plan", plan)
        if (showAds) put("show_ads", true)
        if (diagToken.isNotBlank()) put("diag_token", diagToken)
        if (configId.isNotBlank()) put("config_id", configId)
        put("dns", JSONArray(dns))
    }.toString()

    /**
     * The client public key is not written to the URI, so parseUri(toUri()) returns it as "".
     */
    fun toUri(): String {
        val builder = Uri.Builder()
            .scheme("umbra")
            .authority("connect")
            .appendQueryParameter("server", server)
            .appendQueryParameter("skey", serverPublicKey)
            .appendQueryParameter("ckey", clientPrivateKey)
            .appendQueryParameter("addr", address)
        if (name.isNotBlank()) builder.appendQueryParameter("name", name)
        // Written as one comma-joined value, which parseUri splits again on commas.
        if (dns.isNotEmpty()) builder.appendQueryParameter("dns", dns.joinToString(","))
        // Flags are written only when true, as "1", which is the value parseUri tests for.
        if (tlsInsecure) builder.appendQueryParameter("insecure", "1")
        if (tlsCertPin.isNotBlank()) builder.appendQueryParameter("pin", tlsCertPin)
        if (plan.isNotBlank()) builder.appendQueryParameter("plan", plan)
        if (showAds) builder.appendQueryParameter("show_ads", "1")
        if (diagToken.isNotBlank()) builder.appendQueryParameter("diag", diagToken)
        if (configId.isNotBlank()) builder.appendQueryParameter("cid", configId)
        return builder.build().toString()
    }

    companion object {
        /** Detects the credential format (URI, JSON, base64-encoded JSON or TOML) and parses it. */
        fun parseAuto(raw: String): Bundle {
            val text = raw.trim()
            require(text.isNotEmpty()) { "empty credentials" }
            return when {
                text.startsWith("umbra://") -> parseUri(text)
                text.startsWith("{") -> parseJson(text)
                // The decode runs a second time here to get the Bundle once the null check has
                // passed.
                decodeCompact(text) != null -> decodeCompact(text)!!
                else -> parseToml(text)
            }
        }

        fun parseUri(raw: String): Bundle {
            val uri = Uri.parse(raw)
            require(uri.scheme == "umbra") { "unexpected scheme" }
            val dns = uri.getQueryParameter("dns")?.split(",")?.filter { it.isNotBlank() }.orEmpty()
            val bundle = Bundle(
                server = uri.getQueryParameter("server").orEmpty(),
                serverPublicKey = uri.getQueryParameter("skey").orEmpty(),
                clientPrivateKey = uri.getQueryParameter("ckey").orEmpty(),
                address = uri.getQueryParameter("addr").orEmpty(),
                dns = dns,
                name = uri.getQueryParameter("name").orEmpty(),
                tlsInsecure = uri.getQueryParameter("insecure") == "1",
                tlsCertPin = uri.getQueryParameter("pin").orEmpty().trim(),
                plan = uri.getQueryParameter("plan").orEmpty().trim(),
                showAds = parseShowAds(uri.getQueryParameter("show_ads")),
                diagToken = uri.getQueryParameter("diag").orEmpty().trim(),
                configId = uri.getQueryParameter("cid").orEmpty().trim(),
            )
            bundle.validate()
            return bundle
        }

        fun parseJson(raw: String): Bundle = parseJson(raw, requirePrivateKey = true)

        /**
         * With requirePrivateKey false, a bundle without a client private key is accepted, and the
         * other three required fields are still enforced.
         */
        fun parseJson(raw: String, requirePrivateKey: Boolean): Bundle {
            val o = JSONObject(raw)
            val dns = mutableListOf<String>()
            // A missing or non-array "dns" leaves the list empty.
            o.optJSONArray("dns")?.let { arr ->
                for (i in 0 until arr.length()) dns.add(arr.getString(i))
            }
            // getString throws JSONException when server, server_public_key or address is absent,
            // while optString fields become "".
            val bundle = Bundle(
                server = o.getString("server"),
                serverPublicKey = o.getString("server_public_key"),
                clientPrivateKey = o.optString("client_private_key"),
                clientPublicKey = o.optString("client_public_key"),
                address = o.getString("address"),
                dns = dns,
                name = o.optString("name"),
                tlsInsecure = o.optBoolean("tls_insecure", false),
                tlsCertPin = o.optString("tls_cert_pin").trim(),
                plan = o.optString("plan").trim(),
                showAds = parseShowAdsJson(o),
                diagToken = o.optString("diag_token").trim(),
                configId = o.optString("config_id").trim(),
            )
            if (requirePrivateKey) {
                bundle.validate()
            } else {
                require(bundle.server.isNotBlank()) { "server is required" }
                require(bundle.serverPublicKey.isNotBlank()) { "server_public_key is required" }
                require(bundle.address.isNotBlank()) { "address is required" }
            }
            return bundle
        }

        private fun parseShowAds(raw: String?): Boolean {
            // Trimmed and compared case-insensitively, so " Yes " and "ON" give true and anything
            // unrecognised gives false.
            val value = raw?.trim()?.lowercase().orEmpty()
            return value == "1" || value == "true" || value == "yes" || value == "on"
        }

        private fun parseShowAdsJson(o: JSONObject): Boolean {
            if (!o.has("show_ads")) return false
            // Accepts a boolean, a number where any non-zero value is true (2 gives true, 0 gives
            // false), or a string using the same words as parseShowAds.
            return when (val v = o.get("show_ads")) {
                is Boolean -> v
                is Number -> v.toInt() != 0
                else -> parseShowAds(v.toString())
            }
        }

        /**
         * Returns null instead of throwing for any failure, so parseAuto can fall through to TOML.
         */
        private fun decodeCompact(raw: String): Bundle? {
            return try {
                val bytes = try {
                    Base64.getUrlDecoder().decode(raw)
                } catch (_: Exception) {
                    // Tried when the URL-safe decoder throws, for example on input that uses the
                    // standard alphabet's '+' or '/'.
                    Base64.getDecoder().decode(raw)
                }
                // Only decoded bytes that start with '{' are treated as JSON; any other payload is
                // rejected.
                if (bytes.isEmpty() || bytes[0].toChar() != '{') return null
                // A decoded JSON object that is missing the client private key fails validation
                // here and is caught below, yielding null.
                parseJson(String(bytes, Charsets.UTF_8))
            } catch (_: Exception) {
                null
            }
        }

        private fun tomlValue(raw: String, key: String): String? {
            // Multiline mode matches the first line of the form key = value; the lazy group and
            // the trailing \s* drop spaces at the end of the line.
            val pattern = Regex("""(?m)^\s*$key\s*=\s*(.+?)\s*$""")
            val v = pattern.find(raw)?.groupValues?.get(1)?.trim() ?: return null
            // Strips one pair of surrounding double quotes, so server = "a.b:443" yields a.b:443,
            // and an unquoted value is returned as written.
            return if (v.startsWith("\"") && v.endsWith("\"")) v.substring(1, v.length - 1) else v
        }

        fun parseToml(raw: String): Bundle {
            val dns = (tomlValue(raw, "dns") ?: "").let { v ->
                if (v.startsWith("[")) {
                    Regex("\"([^\"]+)\"").findAll(v).map { it.groupValues[1] }.toList()
                } else {
                    emptyList()
                }
            }
            val bundle = Bundle(
                server = tomlValue(raw, "server").orEmpty(),
                serverPublicKey = tomlValue(raw, "server_public_key").orEmpty(),
                clientPrivateKey = tomlValue(raw, "private_key").orEmpty(),
                address = tomlValue(raw, "address").orEmpty(),
                dns = dns,
                name = tomlValue(raw, "name").orEmpty(),
                tlsInsecure = tomlValue(raw, "tls_insecure")?.equals("true", ignoreCase = true) == true,
                tlsCertPin = tomlValue(raw, "tls_cert_pin").orEmpty().trim(),
                plan = tomlValue(raw, "plan").orEmpty().trim(),
                showAds = tomlValue(raw, "show_ads")?.equals("true", ignoreCase = true) == true,
                diagToken = tomlValue(raw, "diag_token").orEmpty().trim(),
                configId = tomlValue(raw, "config_id").orEmpty().trim(),
            )
            bundle.validate()
            return bundle
        }
    }
}
