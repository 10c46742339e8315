/*
 * Checks that CoalesceOutputStream, holding three written bytes, reports the IOException from its
 * final flush on close and still closes the stream it wraps.
 */
package com.jaldanex.umbra.protocol

import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoalesceOutputStreamTest {
    @Test
    fun closeReportsAFailedFinalFlushAndStillClosesTheWrappedStream() {
        var closed = false
        val failing = object : OutputStream() {
            override fun write(b: Int) = throw IOException("broken pipe")
            override fun write(b: ByteArray, off: Int, len: Int) = throw IOException("broken pipe")
            override fun close() { closed = true }
        }
        val out = CoalesceOutputStream(failing)
        // The test relies on this write being held rather than passed through at once, so the
        // failure only appears at close.
        out.write(byteArrayOf(1, 2, 3))
        assertThrows(IOException::class.java) { out.close() }
        assertTrue(closed)
    }
}
