package com.jaldanex.umbra.diag

import com.jaldanex.umbra.data.ProfileStore
import com.jaldanex.umbra.protocol.Bundle
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CabinetServerStub

@RunWith(RobolectricTestRunner::class)
class DiagReporterTest {
    @Before
    fun setUp() {
        HttpsURLConnection.setDefaultSSLSocketFactory(CabinetServerStub.start().socketFactory)
    }

    @Test
    fun postsOnlyWhenOptedInWithTokenAndConfigId() {
        val ctx = RuntimeEnvironment.getApplication()
        val store = ProfileStore(ctx)
        val b = Bundle("127.0.0.1:1", "spk", "cpk", "10.8.0.2/32", diagToken = "tok-1", configId = "cfg-1")
        DiagReporter.emit(ctx, store, "connect", "", 0, b)
        store.setSettings(store.settings().copy(diagOptIn = true))
        DiagReporter.emit(ctx, store, "connect", "", 0, b.copy(configId = ""))
        DiagReporter.emit(ctx, store, "connect", "", 0, b)
        DiagReporter.emit(ctx, store, "error", DiagReporter.classify("spki pin mismatch"), 0, b)
        val end = System.currentTimeMillis() + 10_000
        while (CabinetServerStub.diagPosts.size < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        val posts = CabinetServerStub.diagPosts
        assertEquals(listOf("connect", "error"), posts.map { it.getString("event") })
        assertEquals("tls_pin", posts[1].getString("error_class"))
        assertEquals(listOf("tok-1", "cfg-1"), listOf(posts[0].getString("diag_token"), posts[0].getString("config_id")))
    }
}
