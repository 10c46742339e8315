/*
 * A coroutine exception handler that only logs each exception's simple class name and message
 * under the UmbraVpn tag.
 */
package com.jaldanex.umbra.vpn

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs exceptions that escape coroutines in the VPN scope instead of passing them on.
 */
class VpnScopeExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The stack trace is not logged.
        Log.w("UmbraVpn", "vpn scope uncaught: ${exception.javaClass.simpleName}: ${exception.message}")
    }
}
