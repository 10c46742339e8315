/*
 * Forwards raw packets from the TUN input to the session as type 1 records until a read or write
 * fails, the coroutine is cancelled, or the generation changes; unexpected errors are logged,
 * cancellation is rethrown.
 */
package com.jaldanex.umbra.vpn

import android.util.Log
import com.jaldanex.umbra.protocol.UmbraSession
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Reads raw IP packets from TUN and sends to server. Skips IPv6.
 */
internal fun CoroutineScope.tunToNet(
    gen: Int,
    service: UmbraVpnService,
    tunIn: FileInputStream,
    session: UmbraSession,
) {
    val packet = ByteArray(2048)
    try {
        while (isActive && gen == service.generation.get()) {
            val n = try {
                tunIn.read(packet)
            } catch (e: IOException) {
                break
            }
            // A read of zero or end of stream (-1) stops forwarding.
            if (n <= 0) break
            if (Ipv6Local.isIpv6(packet, n)) continue
            try {
                // The buffer is reused, and only its first n bytes are sent.
                session.writeRecord(1, packet, 0, n)
            } catch (e: IOException) {
                break
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Log.w("UmbraVpn", "tun→net loop: ${t.message}")
    }
}
