/*
 * Drives UmbraVpnService through Robolectric against a local VpnServerStub and checks which
 * diagnostic events reach CabinetServerStub. HTTPS traffic reaches the cabinet stub because its
 * socket factory replaces the default one for HttpsURLConnection. TunStub shadows the tunnel, and
 * the shared latestStatus holder is reset before each test so that waits observe only new states.
 * connect() reuses one ServiceController, so successive connects go to the same service instance.
 * tearDown destroys the controller, resets the tunnel shadow and closes the server.
 */
package com.jaldanex.umbra.diag

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.jaldanex.umbra.data.ProfileStore
import com.jaldanex.umbra.protocol.Bundle
import com.jaldanex.umbra.vpn.UmbraVpnService
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStub
import stubs.CabinetServerStub
import stubs.TunStub
import stubs.VpnServerStub

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunStub::class])
class DiagReporterTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = VpnServerStub("Stub")
    /**
     * Null until the first connect builds and creates the service; later connects reuse it through
     * withIntent.
     */
    private var controller: ServiceController<UmbraVpnService>? = null
    /**
     * Start id for startCommand, incremented on each connect so every command has a distinct id.
     */
    private var seq = 0

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        HttpsURLConnection.setDefaultSSLSocketFactory(CabinetServerStub.start().socketFactory)
        UmbraVpnService.latestStatus.set(UmbraVpnService.STATUS_DISCONNECTED to "")
    }

    @After
    fun tearDown() {
        controller?.destroy()
        TunStub.reset()
        server.close()
    }

    /** Connects with [bundle] (diag token and config id added) and waits for [status]. */
    private fun connect(bundle: Bundle, status: String) {
        // Clears the status first so a status left over from the previous connect cannot satisfy
        // the wait below.
        UmbraVpnService.latestStatus.set("" to "")
        val intent = Intent(ctx, UmbraVpnService::class.java).setAction(UmbraVpnService.ACTION_CONNECT)
            .putExtra(UmbraVpnService.EXTRA_CREDS, bundle.copy(diagToken = "tok-1", configId = "cfg-1").toJson())
        controller = controller?.withIntent(intent) ?: Robolectric.buildService(UmbraVpnService::class.java, intent).create()
        controller!!.startCommand(0, ++seq)
        waitFor { UmbraVpnService.latestStatus.get().first == status }
    }

    private fun waitFor(what: () -> Boolean) {
        // Polls for up to ten seconds, idling the main looper each round so posted work runs; on
        // timeout the message shows the last status and the posts received so far.
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out: ${UmbraVpnService.latestStatus.get()}, ${CabinetServerStub.diagPosts}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Stores diagOptIn=true while keeping every other current setting.
     */
    private fun optIn() = ProfileStore(ctx).let { it.setSettings(it.settings().copy(diagOptIn = true)) }

    @Test
    fun optedInConnectAndFailedConnectArePosted() {
        optIn()
        connect(server.bundle(), UmbraVpnService.STATUS_CONNECTED)
        // A bundle with an altered pin, expected to end in STATUS_ERROR and to be reported with
        // error_class tls_pin.
        connect(server.bundle(pin = "00".repeat(32)), UmbraVpnService.STATUS_ERROR)
        waitFor { CabinetServerStub.diagPosts.size >= 2 }
        val posts = CabinetServerStub.diagPosts
        assertEquals(listOf("connect", "error"), posts.map { it.getString("event") })
        assertEquals("tls_pin", posts[1].getString("error_class"))
        // The diag token and config id that connect() adds to the bundle must appear in the posted
        // connect event.
        assertEquals(listOf("tok-1", "cfg-1"), listOf(posts[0].getString("diag_token"), posts[0].getString("config_id")))
    }

    @Test
    fun withoutOptInNothingIsPosted() {
        val badPin = server.bundle(pin = "00".repeat(32))
        // This failure happens before opt-in and must produce no post.
        connect(badPin, UmbraVpnService.STATUS_ERROR)
        optIn()
        // the reporter sends in order, so an event let through above would arrive first
        connect(badPin, UmbraVpnService.STATUS_ERROR)
        waitFor { CabinetServerStub.diagPosts.isNotEmpty() }
        // Exactly one post is expected, the one from the failure after opt-in.
        assertEquals(listOf("error" to "tls_pin"), CabinetServerStub.diagPosts.map { it.getString("event") to it.getString("error_class") })
    }
}
