/*
 * Checks that FriendlyError.of maps a connection reset to the reconnect message and a TLS
 * trust-anchor failure to the TLS message, rather than to a rejected-key text; the expected
 * strings are compared exactly, so any change of wording breaks the test.
 */
package com.jaldanex.umbra.ui

import java.net.SocketException
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Test

class FriendlyErrorTest {
    @Test
    fun resetByPeerAndTlsTrustFailureAreNotARejectedKey() {
        assertEquals("Связь оборвалась. Клиент переподключится сам, либо нажмите Connect снова.",
            FriendlyError.of(SocketException("recvfrom failed: ECONNRESET (Connection reset by peer)")))
        assertEquals("Ошибка TLS. Нужен актуальный конфиг из кабинета (с pin) и клиент 0.2.31+.",
            FriendlyError.of(SSLHandshakeException("Trust anchor for certification path not found.")))
    }
}
