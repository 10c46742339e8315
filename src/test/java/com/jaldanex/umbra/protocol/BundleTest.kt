/*
 * Checks Bundle's text formats and the errors that parseAuto and parseUri raise. The full fixture
 * sets every field, including a non-ASCII name. Equality after a round trip through the URI, JSON,
 * base64-of-JSON and TOML forms therefore shows that no field is lost in any format.
 */
package com.jaldanex.umbra.protocol

import java.util.Base64
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundleTest {
    private val full = Bundle(
        server = "vpn.example:443", serverPublicKey = "SPUB", clientPrivateKey = "CPRIV", address = "10.8.0.2/32",
        dns = listOf("1.1.1.1", "9.9.9.9"), name = "Дом", tlsCertPin = "PIN", diagToken = "dt", configId = "c1",
    )

    @Test
    fun parseAutoReadsEachFormat() {
        // Leading spaces and a trailing newline must not stop format detection.
        assertEquals(full, Bundle.parseAuto("  " + full.toUri() + "\n"))
        assertEquals(full, Bundle.parseAuto(full.toJson()))
        assertEquals(full, Bundle.parseAuto(Base64.getEncoder().encodeToString(full.toJson().toByteArray())))
        // In TOML the client key is written as private_key.
        val toml = """
            server = "vpn.example:443"
            server_public_key = "SPUB"
            private_key = "CPRIV"
            address = "10.8.0.2/32"
            dns = ["1.1.1.1", "9.9.9.9"]
            name = "Дом"
            tls_cert_pin = "PIN"
            diag_token = "dt"
            config_id = "c1"
        """.trimIndent()
        assertEquals(full, Bundle.parseAuto(toml))
    }

    @Test
    fun parseAutoRefusesBadText() {
        assertEquals("empty credentials", assertThrows(IllegalArgumentException::class.java) { Bundle.parseAuto("  ") }.message)
        // Calls parseUri directly, which refuses the https scheme with "unexpected scheme".
        assertEquals("unexpected scheme", assertThrows(IllegalArgumentException::class.java) { Bundle.parseUri("https://x") }.message)
        assertEquals("private key is required", assertThrows(IllegalArgumentException::class.java) {
            Bundle.parseAuto(full.copy(clientPrivateKey = "").toUri())
        }.message)
        // JSON missing required fields surfaces as JSONException, not IllegalArgumentException.
        assertThrows(JSONException::class.java) { Bundle.parseAuto("""{"server":"s","server_public_key":"k"}""") }
        // base64 of JSON without the private key is not a compact bundle; as TOML it has no server
        assertEquals("server is required", assertThrows(IllegalArgumentException::class.java) {
            Bundle.parseAuto(Base64.getEncoder().encodeToString(full.copy(clientPrivateKey = "").toJson().toByteArray()))
        }.message)
    }
}
