/*
 * Runs UmbraVpnService under Robolectric against VpnServerStub, with TunStub shadowing the TUN.
 * Tests can read what the VPN builder was given and exchange raw IPv4 packets through it. One
 * ServiceController, reused for the whole test, carries every command to a single service
 * instance. A receiver catches each status broadcast and appends it to statuses. await scans that
 * list from mark onward and moves mark past each match, so consecutive awaits see statuses in
 * order.
 */
package com.jaldanex.umbra.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.jaldanex.umbra.R
import com.jaldanex.umbra.data.ClientSettings
import com.jaldanex.umbra.data.ProfileStore
import com.jaldanex.umbra.protocol.Bundle
import com.jaldanex.umbra.protocol.UmbraSession
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import stubs.AndroidKeyStoreStub
import stubs.TunStub
import stubs.VpnServerStub

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunStub::class])
class UmbraVpnServiceTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = VpnServerStub("Stub")
    /**
     * Filled by the receiver on the main thread while await idles the looper.
     */
    private val statuses = mutableListOf<Pair<String, String>>()
    private var controller: ServiceController<UmbraVpnService>? = null
    /**
     * Shared by start command ids and ping sequence numbers; each use increments it, so both stay
     * unique within a test.
     */
    private var seq = 0
    /** Statuses before this index have been looked at. */
    private var mark = 0

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        // latestStatus is static and outlives a test, so each test starts from disconnected.
        UmbraVpnService.latestStatus.set(UmbraVpnService.STATUS_DISCONNECTED to "")
        ctx.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // Both extras are read with !!, so a broadcast missing either one would throw
                // inside the receiver.
                statuses += i.getStringExtra(UmbraVpnService.EXTRA_STATUS)!! to i.getStringExtra(UmbraVpnService.EXTRA_ERROR)!!
            }
        }, IntentFilter(UmbraVpnService.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() {
        controller?.destroy()
        TunStub.reset()
        server.close()
    }

    private fun start(action: String?, bundle: Bundle? = null) {
        val intent = Intent(ctx, UmbraVpnService::class.java).setAction(action)
        bundle?.let { intent.putExtra(UmbraVpnService.EXTRA_CREDS, it.toJson()) }
        start(intent)
    }

    @Suppress("DEPRECATION") // withIntent: the next command to the same service instance
    private fun start(intent: Intent) {
        // The first command builds and creates the service; later commands reuse the same instance
        // with the new intent.
        controller = (controller?.withIntent(intent) ?: Robolectric.buildService(UmbraVpnService::class.java, intent).create())
        controller!!.startCommand(0, ++seq)
    }

    /** Waits for the next broadcast of [status], running [each] meanwhile, and returns its error text. */
    private fun await(status: String, each: () -> Unit = {}): String {
        // Polls for up to 10 s in 20 ms steps. The idle is needed because broadcasts reach the
        // receiver only when the main looper runs.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            each()
            shadowOf(Looper.getMainLooper()).idle()
            val i = (mark until statuses.size).firstOrNull { statuses[it].first == status }
            // Statuses skipped before the match also count as seen. For example, with two unread
            // statuses, a connecting one then a connected one, and mark 0, awaiting connected
            // returns the error text at index 1 and sets mark to 2.
            if (i != null) return statuses[i].second.also { mark = i + 1 }
            Thread.sleep(20)
        }
        // The failure message lists the statuses already seen and those still unread.
        throw AssertionError("no $status after ${statuses.take(mark)}: ${statuses.drop(mark)}")
    }

    private val src = byteArrayOf(10, 77, 0, 2)
    private val dst = byteArrayOf(10, 77, 0, 1)

    /** Writes a ping into the TUN; returns the packet that comes back within 300 ms, if any. */
    private fun ping() = TunStub.exchange(VpnServerStub.echoRequest(src, dst, 7, ++seq, "hi".toByteArray()))

    /** Pings through the TUN until an echo reply comes back, and checks the reply. */
    private fun pingPasses() {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // If no reply comes within the exchange window, it tries again until the 10 s
            // deadline.
            val reply = ping() ?: continue
            // Offset 20 is the first byte after a 20-byte IPv4 header without options, where ICMP
            // type 0 marks an echo reply.
            assertEquals(0, reply[20].toInt())
            // Source at bytes 12 to 15 and destination at 16 to 19 must come back swapped.
            assertEquals(dst.toList(), reply.copyOfRange(12, 16).toList())
            assertEquals(src.toList(), reply.copyOfRange(16, 20).toList())
            // The Internet checksum summed over data that carries a correct checksum gives 0, so
            // this checks the IP header and then the ICMP part.
            assertEquals(0, VpnServerStub.checksum(reply, 0, 20))
            assertEquals(0, VpnServerStub.checksum(reply, 20, reply.size - 20))
            return
        }
        throw AssertionError("no echo reply")
    }

    private fun connect(bundle: Bundle = server.bundle()) {
        start(UmbraVpnService.ACTION_CONNECT, bundle)
        await(UmbraVpnService.STATUS_CONNECTED)
        pingPasses()
    }

    /** Tells the service's network callback of a validated Wi-Fi network with internet. */
    private fun offerNetwork(id: Int) = ShadowNetwork.newInstance(id).also { net ->
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // single() requires the service to have registered exactly one network callback; the test
        // calls that callback directly.
        shadowOf(cm).networkCallbacks.single().onCapabilitiesChanged(net, caps)
    }

    @Test
    fun connectBuildsTunAndPingsPass() {
        connect()
        assertEquals(listOf("10.77.0.2/32"), TunStub.addresses)
        assertEquals(UmbraVpnService.STATUS_CONNECTED, UmbraVpnService.latestStatus.get().first)
        // connectedAtMs is positive once connected; the disconnect tests expect it back at 0.
        assertTrue(UmbraVpnService.connectedAtMs.get() > 0)
    }

    @Test
    fun ruDirectExcludesMarketplaceAndBypassAppsFromTun() {
        val store = ProfileStore(ctx)
        // The spaced name is expected to be trimmed and the app's own package dropped.
        store.setSettings(ClientSettings(ruDirect = true, ruDirectBypassPackages = listOf(" org.example.bank ", ctx.packageName)))
        connect()
        // Two fixed marketplace packages come first, then the user's bypass packages.
        assertEquals(listOf("ru.ozon.app.android", "com.wildberries.ru", "org.example.bank"), TunStub.disallowed)
        start(UmbraVpnService.ACTION_DISCONNECT)
        await(UmbraVpnService.STATUS_DISCONNECTED)
        store.setRuDirect(false)
        connect()
        // With ruDirect off, nothing is excluded from the TUN.
        assertEquals(emptyList<String>(), TunStub.disallowed)
    }

    @Test
    fun wrongPinUnknownKeyAndInsecureEndInErrorBeforeTun() {
        // Three failing bundles: a pin other than the server's, a key the server refuses, and an
        // insecure bundle with no pin. Each should fail with its own message.
        val cases = mapOf(
            server.bundle(pin = "00".repeat(32)) to "Не совпал tls_cert_pin",
            server.bundle(allow = false) to "Сервер отклонил ключ",
            server.bundle(pin = "", insecure = true) to "Нужен конфиг с tls_cert_pin",
        )
        for ((bundle, text) in cases) {
            start(UmbraVpnService.ACTION_CONNECT, bundle)
            val err = await(UmbraVpnService.STATUS_ERROR)
            // startsWith leaves room for the service to add detail after the expected text.
            assertTrue(err, err.startsWith(text))
        }
        assertNull(TunStub.device)
        // No TUN was made, and the stub counted no session for any of the three.
        assertEquals(0, server.sessions.get())
    }

    @Test
    fun droppedSessionRedialsOverSameTun() {
        connect()
        offerNetwork(101)
        server.dropAll()
        pingPasses()
        await(UmbraVpnService.STATUS_CONNECTED)
        // A second session on the server but still only one TUN built: the redial keeps the
        // existing interface.
        assertEquals(2, server.sessions.get())
        assertEquals(1, TunStub.established)
    }

    /** A TUN at end of stream (an empty file here; Java sends no empty datagram) ends the pump. */
    @Test
    fun tunEndOfStreamEndsThePump() {
        controller = Robolectric.buildService(UmbraVpnService::class.java).create()
        val service = controller!!.get()
        // The session is connected directly, without a start command, so only the pump is
        // exercised.
        val session = UmbraSession(server.bundle(), service, null).also { it.connect() }
        val ended = Ref.BooleanRef()
        // An empty file reads as end of stream at once.
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        val pump = thread {
            runBlocking(Dispatchers.IO) {
                pumpUntilSessionEnds(service.generation.get(), service, session, ended, FileInputStream(tun), FileOutputStream(tun))
            }
        }
        pump.join(5_000)
        // Read before the session is closed, so a pump that stops only because the session closed
        // does not pass.
        val stillPumping = pump.isAlive
        session.close()
        assertFalse(stillPumping)
        assertTrue(ended.element)
    }

    @Test
    fun newPreferredNetworkPokesSessionAndRedials() {
        connect()
        // past the 3 s after connecting in which network changes do not poke
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        val wifi = offerNetwork(102)
        pingPasses()
        await(UmbraVpnService.STATUS_CONNECTED)
        assertEquals(2, server.sessions.get())
        // The new session's socket was bound to the offered Wi-Fi network.
        assertEquals(1, shadowOf(wifi).boundSocketCount())
        assertEquals(1, TunStub.established)
    }

    @Test
    fun dropWithReconnectOffEndsInError() {
        ProfileStore(ctx).setSettings(ClientSettings(reconnect = false))
        connect()
        server.dropAll()
        // the pump's TUN reader leaves only when a packet comes
        assertEquals("Связь оборвалась.", await(UmbraVpnService.STATUS_ERROR) { ping() })
        // With reconnect off, no second session is dialled.
        assertEquals(1, server.sessions.get())
    }

    @Test
    fun disconnectFromNotificationActionEndsDisconnected() {
        connect()
        val service = shadowOf(controller!!.get())
        // The foreground notification carries exactly one action.
        val action = service.lastForegroundNotification.actions.single()
        assertEquals(ctx.getString(R.string.notification_disconnect), action.title)
        // Replays the intent saved in the action's PendingIntent as the next start command to the
        // same service.
        start(shadowOf(action.actionIntent).savedIntent)
        await(UmbraVpnService.STATUS_DISCONNECTED)
        assertEquals(0L, UmbraVpnService.connectedAtMs.get())
        // The service stopped itself; the test did not destroy it.
        assertTrue(service.isStoppedBySelf)
    }

    @Test
    fun systemStopWhileConnectedReportsDisconnected() {
        connect()
        controller!!.destroy()
        // Cleared so tearDown does not destroy the service a second time.
        controller = null
        await(UmbraVpnService.STATUS_DISCONNECTED)
        assertEquals(UmbraVpnService.STATUS_DISCONNECTED, UmbraVpnService.latestStatus.get().first)
        assertEquals(0L, UmbraVpnService.connectedAtMs.get())
    }

    @Test
    fun systemStartConnectsStoredProfileOrErrorsWithoutOne() {
        // A start with no action and no stored profile ends in an error.
        start(null)
        assertEquals("Сначала добавьте профиль (umbra://, JSON или файл).", await(UmbraVpnService.STATUS_ERROR))
        ProfileStore(ctx).upsert(server.bundle())
        // android.net.VpnService is VpnService.SERVICE_INTERFACE, the action the system uses when
        // it starts a VPN service itself. Here it connects the stored profile.
        start("android.net.VpnService")
        await(UmbraVpnService.STATUS_CONNECTED)
        pingPasses()
        assertNotNull(TunStub.device)
    }
}
