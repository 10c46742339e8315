/*
 * Tests cabinet notification syncing against CabinetServerStub, whose socket factory becomes the
 * default for HttpsURLConnection. newItemFlow runs the same lifecycle on MainActivity and
 * TvMainActivity. A first start shows the two existing items with no badge and no system
 * notification. A restart after the server gains an item badges and notifies. Opening and closing
 * the settings drawer then clears the badge. The last test drives CabinetNotifHost directly
 * through onStart, onStop, markRead and refreshInbox, and checks the requests the stub records:
 * since_id on incremental fetches, a 304 when nothing changed, and a full fetch on refresh.
 */
package com.jaldanex.umbra.notif

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.jaldanex.umbra.R
import com.jaldanex.umbra.ui.MainActivity
import com.jaldanex.umbra.ui.TvMainActivity
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CabinetServerStub

@RunWith(RobolectricTestRunner::class)
class CabinetNotifHostTest {
    @Before
    fun setUp() {
        HttpsURLConnection.setDefaultSSLSocketFactory(CabinetServerStub.start().socketFactory)
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            // Polls for up to ten seconds; each round sleeps, then runs pending main-looper tasks
            // so results handed to the main thread are applied.
            check(System.currentTimeMillis() < end) { "timed out; stand-in saw ${CabinetServerStub.requests}" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * First start only bootstraps; a new item on the next start badges and notifies once, the
     * opened drawer lists it, and after the drawer the badge is gone (phone: on opening, TV: on
     * closing).
     */
    private fun newItemFlow(screen: Class<out Activity>) {
        val c = Robolectric.buildActivity(screen).setup()
        val a = c.get()
        val button = a.findViewById<TextView>(R.id.settingsButton)
        val list = a.findViewById<LinearLayout>(R.id.notifList)
        // The server starts with two items, and the list fills once the first fetch completes.
        waitFor { list.childCount == 2 }
        val nm = a.getSystemService(NotificationManager::class.java)
        assertEquals(a.getString(R.string.settings), button.text.toString())
        // The first start records what already exists without posting a system notification.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        // Stopping and restarting triggers a new fetch, which sees the item added in between.
        c.pause().stop()
        CabinetServerStub.addNotification("New server in Riga", "Try it today.")
        c.restart().resume()
        // The badge text comes from settings_badge_fmt with the unread count, 1 here.
        waitFor { button.text.toString() == a.getString(R.string.settings_badge_fmt, 1) }
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("New server in Riga", n.extras.getString(Notification.EXTRA_TITLE))
        // The notification goes to a channel whose name is the notif_cabinet_channel string.
        assertEquals(a.getString(R.string.notif_cabinet_channel), nm.getNotificationChannel(n.channelId).name.toString())

        button.performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.settingsDrawer).visibility)
        // The newest item is listed first.
        assertTrue((list.getChildAt(0) as TextView).text.startsWith("New server in Riga"))
        a.findViewById<View>(R.id.closeSettingsButton).performClick()
        assertEquals(a.getString(R.string.settings), button.text.toString())
        assertEquals(0, CabinetNotifStore(a).unread)
    }

    @Test
    fun phoneNewItemBadgeNotificationDrawerAndMarkRead() = newItemFlow(MainActivity::class.java)

    @Test
    fun tvNewItemBadgeNotificationDrawerAndMarkRead() = newItemFlow(TvMainActivity::class.java)

    @Test
    fun sinceIdThenNotModifiedKeepsListAndRefreshFetchesAll() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        var items: List<CabinetNotifItem>? = null
        var unread = -1
        // Built with the activity, a lambda returning true, false, an unread-count callback and an
        // items callback; the test keeps the last value delivered to each callback.
        val host = CabinetNotifHost(a, { true }, false, { unread = it }, { items = it })
        // Clears items, runs act and waits for the next delivery, returning the delivered ids in
        // order.
        fun sync(act: () -> Unit): List<Long> {
            items = null
            act()
            waitFor { items != null }
            return items!!.map { it.id }
        }
        // The initial sync lists ids 2 and 1, newest first, with nothing unread.
        assertEquals(listOf(2L, 1L), sync { host.onStart() })
        assertEquals(0, unread)

        host.onStop()
        val id = CabinetServerStub.addNotification("Tariff changes", href = "/news/3")
        // After an item is added, the next start asks only for items newer than id 2, puts the new
        // id first and counts one unread.
        assertEquals(listOf(id, 2L, 1L), sync { host.onStart() })
        assertEquals(1, unread)
        assertTrue(CabinetServerStub.requests.last().contains("since_id=2"))

        host.markRead()
        host.onStop()
        // After markRead, the server answers 304; the host keeps the previous list and reports
        // zero unread.
        assertEquals(listOf(id, 2L, 1L), sync { host.onStart() })
        assertTrue(CabinetServerStub.requests.last().endsWith("-> 304"))
        assertEquals(0, unread)

        // refreshInbox ignores since_id and fetches the whole list with limit=20, which the stub
        // answers with 200.
        assertEquals(listOf(id, 2L, 1L), sync { host.refreshInbox() })
        assertEquals("GET cabinet.example/api/client/notifications?limit=20 -> 200", CabinetServerStub.requests.last())
        host.onStop()
    }
}
