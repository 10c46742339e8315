/*
 * Checks the calls other code uses beside the screens: the credential store round trip, RU-direct
 * name matching, the IPv6 unreachable reply, version and site-metadata parsing, and cabinet link
 * resolving.
 */
package com.jaldanex.umbra

import com.jaldanex.umbra.data.CredStore
import com.jaldanex.umbra.notif.CabinetNotifClient
import com.jaldanex.umbra.protocol.Bundle
import com.jaldanex.umbra.update.UpdateChecker
import com.jaldanex.umbra.vpn.Ipv6Local
import com.jaldanex.umbra.vpn.RuDirect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStub

/** The calls the app offers beside its screens. */
@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    @Test
    fun credStoreBridgesToTheActiveProfile() {
        // The key-store stub goes in before CredStore is built.
        AndroidKeyStoreStub.install()
        val creds = CredStore(RuntimeEnvironment.getApplication())
        val b = Bundle(server = "s:443", serverPublicKey = "P", clientPrivateKey = "K", address = "10.0.0.2/32")
        creds.save(b)
        assertEquals(b, creds.load())
        creds.clear()
        assertNull(creds.load())
    }

    @Test
    fun ruDirectNames() {
        // Names are trimmed and matched regardless of case, subdomains match, and an empty name
        // does not.
        assertTrue(RuDirect.isDirectName(" Yandex.RU "))
        assertTrue(RuDirect.isDirectName("music.yandex.ru"))
        assertFalse(RuDirect.isDirectName(""))
        val hosts = RuDirect.hostsToResolve()
        assertTrue("basket-60.wbbasket.ru" in hosts && "static-basket-20.wbcontent.net" in hosts && "content-08.wbbasket.ru" in hosts)
    }

    @Test
    fun ipv6DestinationUnreachable() {
        // An IPv6 UDP packet of 48 bytes, with payload length 8, hop limit 64 and addresses filled
        // with bytes 9 to 40.
        val pkt = ByteArray(48).also {
            it[0] = 0x60; it[5] = 8; it[6] = 17; it[7] = 64
            for (i in 8 until 40) it[i] = (i + 1).toByte()
        }
        val out = Ipv6Local.destinationUnreachable(pkt, pkt.size)!!
        // The reply is a 40-byte IPv6 header, an 8-byte ICMPv6 header and the whole 48-byte
        // packet, with next header 58, the old source as destination and type 1.
        assertEquals(40 + 8 + 48, out.size)
        assertEquals(58, out[6].toInt())
        assertEquals(pkt.copyOfRange(8, 24).toList(), out.copyOfRange(24, 40).toList())
        assertEquals(1, out[40].toInt())
        // the ICMPv6 checksum over the pseudo-header and message folds to 0xffff
        var sum = 0L
        // The pseudo-header is the reply's two addresses, then the length 56 (8 + 48), then next
        // header 58.
        val pseudo = out.copyOfRange(8, 40) + byteArrayOf(0, 0, 0, 56, 0, 0, 0, 58) + out.copyOfRange(40, out.size)
        for (i in pseudo.indices step 2) sum += ((pseudo[i].toInt() and 0xff) shl 8) or (pseudo[i + 1].toInt() and 0xff)
        while (sum > 0xffff) sum = (sum and 0xffff) + (sum ushr 16)
        assertEquals(0xffff, sum.toInt())
        // an ICMPv6 error or an IPv4 packet gets no reply
        assertNull(Ipv6Local.destinationUnreachable(out, out.size))
        assertNull(Ipv6Local.destinationUnreachable(ByteArray(40).also { it[0] = 0x45 }, 40))
    }

    @Test
    fun updateVersionsAndSiteMeta() {
        // 1.10.0 beats 1.9.3, so the parts compare as numbers after a leading v; an equal version
        // with a suffix is not newer.
        assertTrue(UpdateChecker.isNewer("1.9.3", "v1.10.0"))
        assertFalse(UpdateChecker.isNewer("2.0.1", "2.0.1-beta+7"))
        assertFalse(UpdateChecker.isNewer("1.0.0", "1.x"))
        val meta = """{"version":"0.3.0","android_tv":{"file":"tv.apk"},"android":{"version":"0.2.0","url":"https://x/a.apk"}}"""
        // The TV entry has no version of its own, so the top-level 0.3.0 is compared with 0.2.51.
        // The phone entry's own 0.2.0 is not newer, and an entry with neither url nor file gives
        // null.
        val tv = UpdateChecker.parseSiteMeta(meta, "0.2.51", "umbra-android-tv.apk")!!
        assertTrue(tv.available)
        assertEquals("0.3.0", tv.remoteVersion)
        assertTrue(tv.downloadUrl.endsWith("/downloads/tv.apk"))
        val phone = UpdateChecker.parseSiteMeta(meta, "0.2.51", "umbra-android.apk")!!
        assertFalse(phone.available)
        assertEquals("https://x/a.apk", phone.downloadUrl)
        assertNull(UpdateChecker.parseSiteMeta("""{"android":{"version":"1.0.0"}}""", "0.2.51", "x.apk"))
    }

    @Test
    fun cabinetHrefs() {
        // Relative paths are joined to the cabinet host. An empty href, a javascript: link, a
        // protocol-relative link or a host that only begins with the cabinet's name falls back to
        // the app page.
        assertEquals("https://cabinet.example/news/1", CabinetNotifClient.resolveHref("/news/1"))
        assertEquals("https://cabinet.example/a", CabinetNotifClient.resolveHref("https://cabinet.example/a"))
        for (h in listOf("", "javascript:alert(1)", "//evil.example/x", "https://cabinet.example.evil/x")) {
            assertEquals("https://cabinet.example/app", CabinetNotifClient.resolveHref(h))
        }
    }
}
