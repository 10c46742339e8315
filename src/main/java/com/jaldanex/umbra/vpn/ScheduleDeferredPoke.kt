/*
 * Waits the given number of milliseconds, then calls the service's deferred poke.
 */
package com.jaldanex.umbra.vpn

import kotlinx.coroutines.delay

/** Waits [delayMs] milliseconds, then runs the deferred poke. */
internal suspend fun scheduleDeferredPoke(service: UmbraVpnService, delayMs: Long) {
    delay(delayMs)
    service.runDeferredPoke()
}
