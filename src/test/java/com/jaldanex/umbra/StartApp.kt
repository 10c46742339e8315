/*
 * The app's start in its host (README: `mvn -B test -Dtest=StartApp`): with the stand-ins of stubs/
 * running, Robolectric starts the launcher activities as the manifest declares them, TvMainActivity
 * (LEANBACK_LAUNCHER, this build's flavor is tv) and MainActivity (LAUNCHER), prints each screen's
 * visible text and writes a PNG of each screen to target/screens/. Not a test of the suite: its
 * name is outside surefire's test patterns and it asserts nothing.
 */
package com.jaldanex.umbra

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jaldanex.umbra.data.ProfileStore
import java.io.File
import javax.net.ssl.HttpsURLConnection
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.AndroidKeyStoreStub
import stubs.CabinetServerStub
import stubs.TunStub
import stubs.VpnServerStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [TunStub::class])
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        HttpsURLConnection.setDefaultSSLSocketFactory(CabinetServerStub.start().socketFactory)
        val vpnServer = VpnServerStub()
        val app = RuntimeEnvironment.getApplication()
        // the profile a user would import from the cabinet, for the VPN server stand-in
        ProfileStore(app).upsert(vpnServer.bundle().copy(name = "Umbra stand-in"))
        for ((screen, category, qualifiers) in listOf(
            Triple("tv", Intent.CATEGORY_LEANBACK_LAUNCHER, "w960dp-h540dp-land-television-mdpi"),
            Triple("phone", Intent.CATEGORY_LAUNCHER, "w411dp-h891dp-port-mdpi"),
        )) {
            RuntimeEnvironment.setQualifiers(qualifiers)
            val launch = Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(app.packageName)
            val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
            launch.setClassName(info.packageName, info.name)
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(info.name) as Class<out Activity>
            val activity = Robolectric.buildActivity(cls, launch).setup().get()
            // the update check and the cabinet fetch answer from their threads
            val until = System.currentTimeMillis() + 3000
            while (System.currentTimeMillis() < until) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
            val root = activity.window.decorView
            println("== $screen: ${info.name}")
            printText(root)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screens/$screen.png").apply { parentFile.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   -> ${out.path} (${root.width}x${root.height})")
        }
        vpnServer.close()
    }

    private fun printText(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) println("   " + v.text.toString().replace("\n", " | "))
        if (v is ViewGroup) for (i in 0 until v.childCount) printText(v.getChildAt(i))
    }
}
