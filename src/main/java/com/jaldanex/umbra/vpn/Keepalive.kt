/*
 * Sends a one-byte type 2 record every fifteen seconds while the coroutine is active and its
 * generation is current.
 */
package com.jaldanex.umbra.vpn

import android.util.Log
import com.jaldanex.umbra.protocol.UmbraSession
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Keepalive record (type 2) every 15s; exits when session dies or generation changes. */
internal suspend fun CoroutineScope.keepalive(
    gen: Int,
    service: UmbraVpnService,
    session: UmbraSession,
) {
    try {
        // The generation is checked before each wait, not after it, so one record may still go out
        // after a change.
        while (isActive && gen == service.generation.get()) {
            delay(15_000)
            try {
                session.writeRecord(2, byteArrayOf(0x01))
            } catch (e: IOException) {
                // A failed write ends the loop without logging.
                break
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Log.w("UmbraVpn", "keepalive: ${t.message}")
    }
}
