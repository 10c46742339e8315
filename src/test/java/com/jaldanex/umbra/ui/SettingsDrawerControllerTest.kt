/*
 * Drives the settings drawer of both MainActivity and TvMainActivity through Robolectric clicks,
 * then checks ProfileStore, the toasts and the views. Every test begins from the settings in
 * start, which setUp writes after it registers the in-memory keystore provider. Each read of the
 * store goes through a fresh ProfileStore. The tests cover the drawer's checkboxes, the bypass
 * site and app lists, the lock while the VPN reports connected, and the system buttons.
 * UmbraVpnService.latestStatus is a static shared by all tests, so tearDown sets it back to
 * disconnected after each one.
 */
package com.jaldanex.umbra.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.jaldanex.umbra.R
import com.jaldanex.umbra.data.ClientSettings
import com.jaldanex.umbra.data.ProfileStore
import com.jaldanex.umbra.vpn.UmbraVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class SettingsDrawerControllerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value: each use builds a new ProfileStore, so the test keeps no store
     * instance between its reads.
     */
    private val store get() = ProfileStore(ctx)
    /**
     * Only these fields differ from the ClientSettings defaults. The switch test shows the other
     * switches start as ruDirect true, autoConnect false, reconnect true and diagOptIn false,
     * because one click turns each of them into the opposite.
     */
    private val start = ClientSettings(diagPromptSeen = true, checkUpdates = false, notifyCabinet = false)
    /**
     * Kept in the same order as the fields in the switch test's copy() and its boolean list, which
     * match them one by one.
     */
    private val checks = listOf(
        R.id.ruDirectCheck, R.id.autoConnectCheck, R.id.reconnectCheck,
        R.id.checkUpdatesCheck, R.id.notifyCabinetCheck, R.id.diagOptInCheck,
    )

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        store.setSettings(start)
    }

    @After
    fun tearDown() = UmbraVpnService.latestStatus.set(UmbraVpnService.STATUS_DISCONNECTED to "")

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out and
     * its listeners are set before the test clicks.
     */
    private fun <A : Activity> launch(cls: Class<A>): A = Robolectric.buildActivity(cls).setup().get()

    /**
     * performClick returns true only when a click listener ran, so a view left without a handler
     * fails here instead of passing quietly.
     */
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    private fun Activity.lastToastIs(res: Int) = assertEquals(getString(res), ShadowToast.getTextOfLatestToast())

    /**
     * Throws if no dialog has been shown or if the latest one is not an androidx AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Dialog buttons answer through a main-looper message. */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        // Runs that queued message now, so the listener has written to the store before the next
        // assertion reads it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensAndClosesOnBothScreens() {
        for (a in listOf(launch(MainActivity::class.java), launch(TvMainActivity::class.java))) {
            // Drawer and scrim are expected to show and hide together.
            val parts = listOf(a.findViewById<View>(R.id.settingsDrawer), a.findViewById(R.id.settingsScrim))
            val closers = listOf(
                { a.click(R.id.settingsScrim) },
                { a.click(R.id.closeSettingsButton) },
                { a.onBackPressedDispatcher.onBackPressed() },
            )
            // Each closer gets a freshly opened drawer, so all three ways of closing are checked
            // from the same open state.
            for (close in closers) {
                a.click(R.id.settingsButton)
                parts.forEach { assertEquals(View.VISIBLE, it.visibility) }
                close()
                parts.forEach { assertEquals(View.GONE, it.visibility) }
            }
            // Once the drawer is closed it no longer takes back, so back finishes the activity.
            a.onBackPressedDispatcher.onBackPressed()
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun switchesAreStoredAndReadBackByTheOtherScreen() {
        val phone = launch(MainActivity::class.java)
        // One click per switch flips each one: the three that start on turn off, and the three
        // that start off turn on.
        checks.forEach { phone.click(it) }
        assertEquals(
            start.copy(ruDirect = false, autoConnect = true, reconnect = false, checkUpdates = true, notifyCabinet = true, diagOptIn = true),
            store.settings(),
        )
        // ruDirect is now off, so its split panel is hidden.
        assertEquals(View.GONE, phone.findViewById<View>(R.id.ruDirectSplitPanel).visibility)
        // A new TV screen can only read what the phone stored, so this shows both screens share
        // the same settings.
        val tv = launch(TvMainActivity::class.java)
        assertEquals(listOf(false, true, false, true, true, true), checks.map { tv.findViewById<CheckBox>(it).isChecked })
    }

    @Test
    fun bypassSitesAddRefuseAndRemove() {
        val a = launch(MainActivity::class.java)
        val input = a.findViewById<EditText>(R.id.bypassSiteInput)
        input.setText("https://Bank.Example/login")
        a.click(R.id.addBypassSiteButton)
        assertEquals(listOf("bank.example"), store.settings().ruDirectBypassSites)
        // A space makes the entry invalid: a toast is shown and the stored list keeps only the
        // first site.
        input.setText("bad site")
        a.click(R.id.addBypassSiteButton)
        a.lastToastIs(R.string.ru_direct_site_invalid)
        assertEquals(listOf("bank.example"), store.settings().ruDirectBypassSites)
        removeButtonIn(a.findViewById(R.id.bypassSitesList)).performClick()
        assertEquals(emptyList<String>(), store.settings().ruDirectBypassSites)
    }

    @Test
    fun bypassAppsFromInstalledListOrByValidName() {
        // Robolectric's package manager lists only the packages installed here, so the picker
        // needs this one to offer.
        shadowOf(ctx.packageManager).installPackage(
            PackageInfo().apply {
                packageName = "org.bank.app"
                applicationInfo = ApplicationInfo().apply { packageName = "org.bank.app" }
            },
        )
        val a = launch(MainActivity::class.java)
        a.click(R.id.addBypassAppButton)
        val picker = latestDialog()
        val items = picker.listView.adapter
        // Finds the row whose text contains the package name, wherever the picker placed it, and
        // selects it.
        picker.listView.performItemClick(null, (0 until items.count).first { "org.bank.app" in items.getItem(it).toString() }, 0)
        picker.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("org.bank.app"), store.settings().ruDirectBypassPackages)
        // Each pass opens the picker, uses its neutral button to type a name by hand, and
        // confirms. The first name is rejected and the second is added.
        for (name in listOf("not a package", "ru.bank.two")) {
            a.click(R.id.addBypassAppButton)
            latestDialog().press(AlertDialog.BUTTON_NEUTRAL)
            val ask = latestDialog()
            // The typed-name dialog is expected to hold exactly one focusable EditText; single()
            // fails otherwise.
            ask.window!!.decorView.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>().single().setText(name)
            ask.press(AlertDialog.BUTTON_POSITIVE)
        }
        // This runs after both names, so adding the valid name must not have raised a later toast.
        a.lastToastIs(R.string.ru_direct_pkg_invalid)
        assertEquals(listOf("org.bank.app", "ru.bank.two"), store.settings().ruDirectBypassPackages)
    }

    @Test
    fun ruDirectLockedWhileConnected() {
        // One stored site gives the list a row with a remove button to try.
        store.setSettings(start.copy(ruDirectBypassSites = listOf("bank.example")))
        // Set before launch so the screen starts out seeing the VPN as connected.
        UmbraVpnService.latestStatus.set(UmbraVpnService.STATUS_CONNECTED to "")
        val a = launch(MainActivity::class.java)
        a.click(R.id.ruDirectCheck)
        // The click is refused: the box stays checked and the toast explains why.
        assertTrue(a.findViewById<CheckBox>(R.id.ruDirectCheck).isChecked)
        a.lastToastIs(R.string.err_ru_direct_while_connected)
        removeButtonIn(a.findViewById(R.id.bypassSitesList)).performClick()
        // Removing the site is refused as well, so the stored settings are unchanged.
        assertEquals(start.copy(ruDirectBypassSites = listOf("bank.example")), store.settings())
    }

    @Test
    fun systemButtonsFireTheirIntents() {
        val a = launch(TvMainActivity::class.java)
        val shadow = shadowOf(a)
        // Drains the activities started while the screen launched, so the next reads see only the
        // buttons' intents.
        while (shadow.nextStartedActivity != null) Unit
        a.click(R.id.alwaysOnVpnButton)
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadow.nextStartedActivity.action)
        a.click(R.id.batteryButton)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadow.nextStartedActivity.action)
        a.click(R.id.cabinetSettingsButton)
        // The cabinet button opens the address held in the cabinet_url string resource.
        assertEquals(a.getString(R.string.cabinet_url), shadow.nextStartedActivity.dataString)
    }

    /** The remove button of the first user entry: the only row of a list that is a ViewGroup. */
    private fun removeButtonIn(list: ViewGroup): View =
        (0 until list.childCount).map(list::getChildAt).filterIsInstance<ViewGroup>().first().getChildAt(1)
}
