/*
 * Stand-in for the device's TUN interface, used by tests and the start command: a Robolectric
 * shadow of VpnService.Builder. establish() returns a descriptor over one end of a connected
 * loopback UDP pair, so packet boundaries are kept, and [device] is the other end, the side the
 * device's apps would use. The String overloads of addAddress, addRoute and addDnsServer, which
 * parse with an Android-only call, go to the InetAddress overloads. (VpnService.protect is
 * Robolectric's own shadow, which returns true.) Each Builder also registers the device's
 * "package" system service, which addDisallowedApplication asks (verifyApp) and Robolectric's
 * ServiceManager lacks: Robolectric's own IPackageManager proxy, whose getApplicationInfo answers
 * from the test's package manager (null for a package not installed, which Android 35 accepts).
 */
package stubs

import android.app.ActivityThread
import android.content.pm.IPackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import com.android.internal.net.VpnConfig
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class TunStub {
    @RealObject
    private lateinit var builder: VpnService.Builder

    init {
        ShadowServiceManager.addBinderService("package", IPackageManager::class.java, ActivityThread.getPackageManager())
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength).also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val loop = InetAddress.getLoopbackAddress()
        val tun = DatagramChannel.open().bind(InetSocketAddress(loop, 0))
        val dev = DatagramSocket(0, loop)
        tun.connect(dev.localSocketAddress)
        dev.connect(tun.localAddress)
        dev.soTimeout = 300
        val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        synchronized(TunStub) { channels += tun; device = dev; established++; disallowed = config.disallowedApplications.orEmpty().toList() }
        return ParcelFileDescriptor(fdOf(tun))
    }

    companion object {
        /** The device side of the last established TUN, null before any establish(). */
        @Volatile
        var device: DatagramSocket? = null
            private set
        @Volatile
        var established = 0
            private set
        /** The packages that the last established TUN's Builder excluded (addDisallowedApplication). */
        @Volatile
        var disallowed: List<String> = emptyList()
            private set
        /** Addresses given to the builder as text, "ip/prefix". */
        val addresses: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        private val channels = mutableListOf<DatagramChannel>()

        /** Sends [packet] into the TUN and returns the next packet the TUN hands back, or null. */
        fun exchange(packet: ByteArray): ByteArray? {
            val dev = checkNotNull(device)
            dev.send(DatagramPacket(packet, packet.size))
            val buf = DatagramPacket(ByteArray(2048), 2048)
            return runCatching { dev.receive(buf); buf.data.copyOf(buf.length) }.getOrNull()
        }

        /** Closes both ends of every TUN and forgets them. */
        fun reset() = synchronized(TunStub) {
            device?.close()
            channels.forEach { runCatching { it.close() } }
            channels.clear(); addresses.clear(); device = null; established = 0; disallowed = emptyList()
        }

        /** The channel's own descriptor; the JDK has no public accessor for it. */
        private fun fdOf(ch: DatagramChannel): FileDescriptor {
            val f = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
            val u = f.get(null) as sun.misc.Unsafe
            return u.getObject(ch, u.objectFieldOffset(ch.javaClass.getDeclaredField("fd"))) as FileDescriptor
        }
    }
}
