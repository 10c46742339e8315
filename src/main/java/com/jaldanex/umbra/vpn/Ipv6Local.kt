package com.jaldanex.umbra.vpn

import kotlin.math.min

/**
 * Generates locally-answered ICMPv6 Destination Unreachable errors for IPv6 packets read from
 * the TUN, so the sender gets an immediate error instead of waiting on a silently dropped packet.
 */
object Ipv6Local {

    // Source address of the generated replies, in the ULA range fd00::/8 (RFC 4193).
    val VPN_ULA: ByteArray = ByteArray(16).also {
        it[0] = 0xfd.toByte()
        it[1] = 0x08.toByte()
    }

    // ICMPv6 Destination Unreachable (RFC 4443 s3.1), code 0 = no route to destination.
    private const val ICMPV6_DEST_UNREACH = 1
    private const val ICMPV6_CODE_NO_ROUTE = 0

    /**
     * Build a complete IPv6 + ICMPv6 Destination Unreachable packet for [packet] (the original
     * IPv6 datagram received on the TUN). Returns null if [packet] isn't usable IPv6 or is
     * itself an ICMPv6 error.
     */
    fun destinationUnreachable(packet: ByteArray, length: Int): ByteArray? {
        if (!isIpv6(packet, length)) return null
        // Source address of the original packet; the reply goes back to it.
        val srcV6 = packet.copyOfRange(8, 24)
        val nextHeader = packet[6].toInt() and 0xff
        if ((nextHeader == 58 /*ICMPv6*/) &&
            length > 40 && (packet[40].toInt() and 0xff) in 1..4
        ) {
            // Already an ICMPv6 error; don't reply-storm.
            return null
        }

        // The reply quotes as much of the original packet as fits into the IPv6 minimum MTU
        // (1280 = 40 IPv6 header + 8 ICMPv6 header + 1232 quoted bytes).
        val backQuoteLen = min(length, 1232)
        val icmpPayload = packet.copyOfRange(0, backQuoteLen)
        val icmpLen = 8 + icmpPayload.size
        val ipLen = 40 + icmpLen
        val out = ByteArray(ipLen)
        // IPv6 header
        out[0] = 0x60.toByte()                        // version 6, tc/FL high bits left zero
        out[4] = (icmpLen ushr 8 and 0xff).toByte()   // payload length
        out[5] = (icmpLen and 0xff).toByte()
        out[6] = 58.toByte()                           // next header: ICMPv6
        out[7] = 64.toByte()                           // hop limit
        System.arraycopy(VPN_ULA, 0, out, 8, 16)       // src = VPN ULA (originator of the error)
        System.arraycopy(srcV6, 0, out, 24, 16)        // dst = source of original packet
        // ICMPv6 Destination Unreachable
        out[40] = ICMPV6_DEST_UNREACH.toByte()
        out[41] = ICMPV6_CODE_NO_ROUTE.toByte()
        // bytes 42..43 = checksum (left zero while we compute), 44..47 = unused (zero)
        System.arraycopy(icmpPayload, 0, out, 48, icmpPayload.size)
        // Compute checksum with pseudo-header (RFC 2460 s8.1)
        val csum = icmpv6Checksum(VPN_ULA, srcV6, out, icmpOff = 40, icmpLen = icmpLen)
        out[42] = (csum ushr 8 and 0xff).toByte()
        out[43] = (csum and 0xff).toByte()
        return out
    }

    fun isIpv6(packet: ByteArray, length: Int): Boolean {
        if (length < 40) return false
        val version = (packet[0].toInt() ushr 4) and 0x0F
        return version == 6
    }

    /** ICMPv6 checksum: one's-complement sum over the pseudo-header and the ICMPv6 message. */
    internal fun icmpv6Checksum(
        src: ByteArray, dst: ByteArray, icmp: ByteArray, icmpOff: Int, icmpLen: Int,
    ): Int {
        var sum = 0L
        // Pseudo-header (src | dst | len | 3 zero bytes | next_hdr) per RFC 2460 s8.1
        sum = addBytes(sum, src, 0, 16)
        sum = addBytes(sum, dst, 0, 16)
        val zStart = byteArrayOf(
            (icmpLen ushr 24 and 0xff).toByte(),
            (icmpLen ushr 16 and 0xff).toByte(),
            (icmpLen ushr 8 and 0xff).toByte(),
            icmpLen.toByte(),
        )
        sum = addBytes(sum, zStart, 0, 4)
        val proto = byteArrayOf(0.toByte(), 0.toByte(), 0.toByte(), 58.toByte())
        sum = addBytes(sum, proto, 0, 4)
        // ICMPv6 hdr + payload
        sum = addBytes(sum, icmp, icmpOff, icmpLen)
        while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum ushr 16)
        return sum.inv().toInt() and 0xFFFF
    }

    private fun addBytes(sum: Long, buf: ByteArray, off: Int, len: Int): Long {
        var s = sum
        var i = 0
        while (i + 1 < len) {
            s += (((buf[off + i].toInt() and 0xff) shl 8) or
                (buf[off + i + 1].toInt() and 0xff)).toLong()
            i += 2
        }
        if (len % 2 != 0) s += ((buf[off + len - 1].toInt() and 0xff) shl 8).toLong()
        return s
    }
}
