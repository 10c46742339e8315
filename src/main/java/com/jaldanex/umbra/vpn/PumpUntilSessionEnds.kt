/*
 * Runs both directions of the tunnel for one session. Two child coroutines send TUN packets and
 * keepalives to the server, while the calling coroutine reads records and writes type 1 payloads
 * to the TUN output. The loop ends on a read or write failure, a type 4 record, the TUN reader
 * stopping, or a generation change, and both children are cancelled on every exit.
 */
package com.jaldanex.umbra.vpn

import com.jaldanex.umbra.protocol.UmbraSession
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Pumps packets bidirectionally until the session ends or the generation changes:
 * - TunToNet job reads from [tunIn] and writes to [session].
 * - KeepaliveJob pings server periodically.
 * - Main loop reads from [session] and writes raw packets to [tunOut] under tunOutLock.
 *
 * On session death, sets [sessionEnded] to true.
 */
internal fun CoroutineScope.pumpUntilSessionEnds(
    gen: Int,
    service: UmbraVpnService,
    session: UmbraSession,
    sessionEnded: Ref.BooleanRef,
    tunIn: FileInputStream,
    tunOut: FileOutputStream,
) {
    // When the TUN side stops (end of stream or a failed send), the session is closed, so the
    // read below fails and the pump ends as it does on a session failure.
    val tunToNetJob = launch { tunToNet(gen, service, tunIn, session); if (isActive) session.close() }
    val keepaliveJob = launch { keepalive(gen, service, session) }

    try {
        // The generation is checked only between records, so a change is seen once readRecord
        // returns.
        while (gen == service.generation.get()) {
            val rec = try {
                session.readRecord()
            } catch (e: IOException) {
                sessionEnded.element = true
                break
            }
            val (type, payload) = rec
            when (type) {
                1 -> try {
                    synchronized(service.tunOutLock) { tunOut.write(payload) }
                } catch (e: IOException) {
                    sessionEnded.element = true
                    break
                }
                // A type 4 record ends the session just as a failure does.
                4 -> { sessionEnded.element = true; break }
                else -> { /* ignore other record types */ }
            }
        }
    } finally {
        tunToNetJob.cancel()
        keepaliveJob.cancel()
    }
}
