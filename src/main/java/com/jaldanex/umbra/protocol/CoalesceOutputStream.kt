/*
 * Wraps an OutputStream so that many small writes reach it as fewer, larger ones. Bytes collect in
 * a buffer under one lock. They go to the wrapped stream, followed by its flush, when the buffered
 * amount reaches coalesceBytes, when the buffer is full, on flush(), on close(), or every
 * FLUSH_INTERVAL_MS once startPeriodicFlush() has run. close() cancels the timer before its final
 * flush and then closes the wrapped stream, even when that flush fails; the failure is thrown.
 */
package com.jaldanex.umbra.protocol

import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/** Buffers small writes and passes them on once coalesceBytes are buffered, on flush, or periodically. */
class CoalesceOutputStream(
    private val out: OutputStream,
    private val coalesceBytes: Int = COALESCE_BYTES,
    bufSize: Int = DEFAULT_BUF,
) : OutputStream() {
    /**
     * Sized to at least coalesceBytes so the threshold can always be reached; with the defaults
     * that is 64 KiB against a 16 KiB threshold.
     */
    private val buf = ByteArray(bufSize.coerceAtLeast(coalesceBytes))
    private var pos = 0
    private val lock = Any()
    private val closed = AtomicBoolean(false)
    private var scheduler: ScheduledExecutorService? = null
    private var tick: ScheduledFuture<*>? = null

    fun startPeriodicFlush() {
        if (scheduler != null) return
        val s = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "umbra-coalesce").apply { isDaemon = true }
        }
        scheduler = s
        tick = s.scheduleAtFixedRate({
            // Errors from the timed flush are swallowed so that one failure does not stop the
            // repeating task.
            runCatching { flush() }
        }, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    @Throws(IOException::class)
    override fun write(b: Int) {
        write(byteArrayOf(b.toByte()), 0, 1)
    }

    @Throws(IOException::class)
    override fun write(b: ByteArray, off: Int, len: Int) {
        if (len <= 0) return
        require(off >= 0 && len >= 0 && off + len <= b.size)
        synchronized(lock) {
            check(!closed.get()) { "stream closed" }
            var o = off
            var remaining = len
            while (remaining > 0) {
                if (pos == buf.size) flushLocked()
                // Copies as much as fits. For example, with the defaults a 20000-byte write into
                // an empty buffer copies all 20000 bytes, and the threshold check below then sends
                // them in one write.
                val n = min(remaining, buf.size - pos)
                System.arraycopy(b, o, buf, pos, n)
                pos += n
                o += n
                remaining -= n
                if (pos >= coalesceBytes) flushLocked()
            }
        }
    }

    @Throws(IOException::class)
    override fun flush() {
        synchronized(lock) {
            if (!closed.get()) flushLocked()
        }
    }

    @Throws(IOException::class)
    private fun flushLocked() {
        if (pos == 0) return
        out.write(buf, 0, pos)
        out.flush()
        pos = 0
    }

    @Throws(IOException::class)
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        tick?.cancel(false)
        tick = null
        scheduler?.shutdownNow()
        scheduler = null
        try {
            synchronized(lock) { flushLocked() }
        } finally {
            out.close()
        }
    }

    companion object {
        const val COALESCE_BYTES = 16 * 1024
        const val FLUSH_INTERVAL_MS = 2L
        const val DEFAULT_BUF = 64 * 1024
    }
}
