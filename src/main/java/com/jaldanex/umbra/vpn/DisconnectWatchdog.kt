/*
 * Finishes a disconnect itself if no one else has claimed the shared flag within eight seconds.
 */
package com.jaldanex.umbra.vpn

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

/**
 * 8 second watchdog timer: if disconnecting takes too long, forcefully transition to DISCONNECTED.
 */
internal suspend fun disconnectWatchdog(
    finished: AtomicBoolean,
    service: UmbraVpnService,
    reason: String,
) {
    delay(UmbraVpnService.DISCONNECT_TIMEOUT_MS)
    // The flag is claimed atomically; if it is already true, the watchdog does nothing.
    if (finished.compareAndSet(false, true)) {
        Log.w("UmbraVpn", "disconnect timeout → force DISCONNECTED")
        service.finishDisconnect(reason)
    }
}
