/*
 * Checks the update banner on both main screens against CabinetServerStub, which answers the HTTPS
 * requests. A test may first change the stub's release JSON. onBothScreens then launches each
 * screen and waits for its update-check thread and the main looper. It then checks the banner's
 * visibility, its text, and the address a click on it opens.
 */
package com.jaldanex.umbra.update

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.jaldanex.umbra.R
import com.jaldanex.umbra.ui.MainActivity
import com.jaldanex.umbra.ui.TvMainActivity
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CabinetServerStub

@RunWith(RobolectricTestRunner::class)
class UpdateBannerTest {
    @Before
    fun setUp() {
        // Every HttpsURLConnection opened after this uses the stub's socket factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(CabinetServerStub.start().socketFactory)
    }

    /** Starts each screen with a fresh checker cache; [url] null means the banner stays hidden. */
    private fun onBothScreens(version: String, url: String?) {
        for (screen in listOf(MainActivity::class.java, TvMainActivity::class.java)) {
            // UpdateChecker keeps its answer for 12 h in a static field, which outlives one screen here.
            UpdateChecker::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
            val a: Activity = Robolectric.buildActivity(screen).setup().get()
            // Waits up to 10 s for each thread whose name ends in update-check, then idles the
            // main looper so the result that thread posted is shown.
            Thread.getAllStackTraces().keys.filter { it.name.endsWith("update-check") }.forEach { it.join(10_000) }
            shadowOf(Looper.getMainLooper()).idle()
            val banner = a.findViewById<TextView>(R.id.updateBanner)
            if (url == null) {
                assertEquals(screen.simpleName, View.GONE, banner.visibility)
                continue
            }
            assertEquals(screen.simpleName, View.VISIBLE, banner.visibility)
            assertEquals(a.getString(R.string.update_available_fmt, version), banner.text.toString())
            // Drops the activities started during launch, so the next read is the banner's own.
            shadowOf(a).clearNextStartedActivities()
            banner.performClick()
            assertEquals(url, shadowOf(a).nextStartedActivity.data.toString())
        }
    }

    @Test
    fun newerReleaseShowsBannerThatOpensDownload() = onBothScreens(
        "0.3.0", "https://github.com/example-dev/example-client/releases/download/v0.3.0/umbra-android-tv.apk",
    )

    @Test
    fun sameVersionHidesBanner() {
        // A release tagged v0.2.51 is expected to hide the banner.
        CabinetServerStub.release.put("tag_name", "v0.2.51")
        onBothScreens("0.2.51", null)
    }

    @Test
    fun releaseWithoutApkFallsBackToMetaJson() {
        // With no assets in the release, the download address is expected to come from
        // updates.example instead.
        CabinetServerStub.release.put("assets", JSONArray())
        onBothScreens("0.3.1", "https://updates.example/downloads/umbra-android-tv-0.3.1.apk")
    }
}
