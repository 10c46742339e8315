/*
 * Runs user-facing jobs on both home screens, MainActivity for phone and TvMainActivity for TV,
 * under Robolectric. The jobs cover importing profiles, picking and deleting profiles, connecting
 * and disconnecting, status and error display, the info panel, the cabinet button, and the
 * diagnostics and battery prompts. onBoth runs a job once per screen and calls fresh() before each
 * run, so preferences, settings and the queue of started services begin empty. Service status
 * reaches a screen as an ACTION_STATUS broadcast sent by status(), and service starts are read
 * back from the shadow application's queue. Every launched controller is kept in opened, so
 * closeAll can pause, stop and destroy it between runs and after each test.
 */
package com.jaldanex.umbra.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jaldanex.umbra.R
import com.jaldanex.umbra.data.ClientSettings
import com.jaldanex.umbra.data.ProfileStore
import com.jaldanex.umbra.protocol.Bundle
import com.jaldanex.umbra.vpn.UmbraVpnService
import java.io.File
import java.text.DateFormat
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use takes the shadow of the current application.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * A new ProfileStore on every access, so reads reflect what is stored in preferences rather
     * than one instance's state.
     */
    private val store get() = ProfileStore(ctx)
    /**
     * Default settings: the diag prompt is marked seen, and update checks and cabinet
     * notifications are off, so a launch shows no diag prompt unless a test overrides this.
     */
    private val start = ClientSettings(diagPromptSeen = true, checkUpdates = false, notifyCabinet = false)
    private val home = Bundle(
        server = "vpn.example:443", serverPublicKey = "SPUB", clientPrivateKey = "CPRIV", address = "10.8.0.2/32",
        dns = listOf("1.1.1.1", "9.9.9.9"), name = "Дом",
    )
    private val work = home.copy(server = "work.example:443", clientPrivateKey = "WPRIV", name = "Работа")
    /**
     * The exact friendly error expected for text that no parser accepts.
     */
    private val badConfig = "Некорректный конфиг. Вставьте umbra://, JSON или TOML из кабинета."
    private val opened = ArrayList<ActivityController<out Activity>>()

    /** Each screen with the control ids that differ: home paste, cabinet. */
    private class Screen(val cls: Class<out Activity>, val paste: Int, val cabinet: Int)
    /**
     * Maps each screen to the controls that differ between them; every other id used below is
     * shared by both layouts.
     */
    private val screens = listOf(
        Screen(MainActivity::class.java, R.id.pasteHomeButton, R.id.cabinetButton),
        Screen(TvMainActivity::class.java, R.id.pasteButton, R.id.devicesButton),
    )

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        ShadowVpnService.setPrepareResult(null) // VPN consent already given
        fresh()
    }

    @After
    fun tearDown() {
        closeAll()
        ShadowVpnService.reset()
        UmbraVpnService.latestStatus.set(UmbraVpnService.STATUS_DISCONNECTED to "")
        UmbraVpnService.connectedAtMs.set(0L)
    }

    /** Empty store with [settings], no pending service starts, no open screen. */
    private fun fresh(settings: ClientSettings = start) {
        closeAll()
        ctx.getSharedPreferences("umbra", Context.MODE_PRIVATE).edit().clear().commit()
        store.setSettings(settings)
        // Drains every queued service start, so nextAction() only sees starts made by the test
        // itself.
        while (app.nextStartedService != null) Unit
    }

    private fun closeAll() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    /** Runs [job] on each screen, from a fresh store. */
    private fun onBoth(settings: ClientSettings = start, job: (Screen) -> Unit) = screens.forEach { fresh(settings); job(it) }

    private fun launch(cls: Class<out Activity>, data: String? = null): Activity {
        // With data, the intent becomes an ACTION_VIEW link, as when a link opens the app.
        val intent = Intent(ctx, cls).apply { if (data != null) setAction(Intent.ACTION_VIEW).setData(Uri.parse(data)) }
        // Added to opened before setup runs, so closeAll tears the activity down even if setup or
        // a later step throws.
        return Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Asserts that performClick returned true, meaning a click listener handled the click.
     */
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.rows() = findViewById<ViewGroup>(R.id.profilesList)
    /**
     * The drawable resource id that the status dot's background was created from.
     */
    private fun Activity.dot() = shadowOf(findViewById<View>(R.id.statusDot).background).createdFromResId
    /**
     * Returns an empty string while the error view is hidden, so a hidden error and an empty error
     * compare the same.
     */
    private fun Activity.error() = if (shown(R.id.errorText)) text(R.id.errorText) else ""

    private fun Activity.status(status: String, error: String = "", since: Long = 0L) {
        // Sends a package-scoped ACTION_STATUS broadcast with status, error and connected_at
        // extras, as the service does, then idles the looper so the screen's receiver runs before
        // the caller asserts.
        sendBroadcast(
            Intent(UmbraVpnService.ACTION_STATUS).setPackage(packageName)
                .putExtra("status", status).putExtra("error", error).putExtra("connected_at", since),
        )
        idle()
    }

    /** The store holds [bundles] in order, the last one active, and the screen lists them. */
    private fun Activity.assertListed(vararg bundles: Bundle) {
        val profiles = store.list()
        assertEquals(bundles.toList(), profiles.map { it.bundle })
        // Upserted profiles are appended and become active, so the last listed profile must be the
        // active one.
        if (profiles.isNotEmpty()) assertEquals(profiles.last().id, store.active()!!.id)
        assertEquals(bundles.size, rows().childCount)
        // The empty placeholder shows exactly when nothing is listed.
        assertEquals(bundles.isEmpty(), shown(R.id.profilesEmpty))
    }

    private fun clip(text: String?) {
        val cm = ctx.getSystemService(ClipboardManager::class.java)
        // null clears the clipboard, which exercises the empty-clipboard error.
        if (text == null) cm.clearPrimaryClip() else cm.setPrimaryClip(ClipData.newPlainText("p", text))
    }

    /**
     * Pops the next queued service start and returns null when none is left.
     */
    private fun nextAction(): String? = app.nextStartedService?.action

    @Test
    fun homeScreenShowsStatusVersionAndProfiles() = onBoth { s ->
        val empty = launch(s.cls)
        assertEquals(empty.getString(R.string.status_disconnected), empty.text(R.id.statusTitle))
        // With no profile, the dot uses plain bg_dot and the connect toggle is disabled.
        assertEquals(R.drawable.bg_dot, empty.dot())
        assertEquals(empty.getString(R.string.status_sub_empty), empty.text(R.id.statusSub))
        assertEquals("Версия 0.2.51", empty.text(R.id.versionText))
        assertTrue(empty.shown(R.id.profilesEmpty))
        assertTrue(!empty.findViewById<View>(R.id.toggleButton).isEnabled)
        store.upsert(home)
        val a = launch(s.cls)
        a.assertListed(home)
        val row = a.rows().getChildAt(0)
        assertTrue(row.findViewById<TextView>(R.id.profileLabel).text.startsWith("Дом"))
        // The active profile's label ends with active_badge.
        assertTrue(row.findViewById<TextView>(R.id.profileLabel).text.endsWith(a.getString(R.string.active_badge)))
        assertEquals("vpn.example:443", row.findViewById<TextView>(R.id.profileServer).text.toString())
        assertEquals(a.getString(R.string.status_sub_ready), a.text(R.id.statusSub))
        assertTrue(a.findViewById<View>(R.id.toggleButton).isEnabled)
    }

    @Test
    fun typedTextIsImportedOrRefusedWithFriendlyError() = onBoth { s ->
        val a = launch(s.cls)
        a.click(R.id.addButton)
        assertTrue(a.shown(R.id.importBox))
        a.findViewById<TextView>(R.id.credsInput).text = "not a profile"
        a.click(R.id.importButton)
        // Refused text leaves the store empty and shows the bad-config message.
        assertEquals(badConfig, a.error())
        a.assertListed()
        a.findViewById<TextView>(R.id.credsInput).text = home.toJson()
        a.click(R.id.importButton)
        assertEquals("", a.error())
        a.assertListed(home)
    }

    @Test
    fun clipboardPasteImportsOrShowsItsError() = onBoth { s ->
        val a = launch(s.cls)
        clip(null)
        a.click(s.paste)
        assertEquals(a.getString(R.string.err_clipboard_empty), a.error())
        // One byte over ClipboardImport.MAX_BYTES is refused from the import box's paste button
        // too.
        clip("x".repeat(ClipboardImport.MAX_BYTES + 1))
        a.click(R.id.pasteInImportButton)
        assertEquals(a.getString(R.string.err_clipboard_too_large), a.error())
        clip(home.toUri())
        a.click(s.paste)
        a.assertListed(home)
        // The phone imports from the field button at once; the TV only fills the field.
        clip(work.toUri())
        a.click(R.id.pasteInImportButton)
        assertEquals(work.toUri(), a.text(R.id.credsInput))
        if (s.cls == MainActivity::class.java) a.assertListed(home, work) else a.assertListed(home)
    }

    @Test
    fun clipboardLimitCountsUtf8BytesAndUntrimmedChars() {
        val a = launch(MainActivity::class.java)
        // Each я takes two bytes in UTF-8, so MAX_BYTES/2+1 characters exceed the byte limit even
        // though the character count is about half of it; with a limit of 100, for example, 51
        // characters make 102 bytes.
        clip("я".repeat(ClipboardImport.MAX_BYTES / 2 + 1))
        a.click(R.id.pasteHomeButton)
        assertEquals(a.getString(R.string.err_clipboard_too_large), a.error())
        // Pads with trailing spaces to MAX_BYTES+1 characters; the paste is refused, so whitespace
        // counts before any trimming.
        clip(home.toUri() + " ".repeat(ClipboardImport.MAX_BYTES + 1 - home.toUri().length))
        a.click(R.id.pasteHomeButton)
        assertEquals(a.getString(R.string.err_clipboard_too_large), a.error())
        // One space fewer fits the limit, and the profile is imported.
        clip(home.toUri() + " ".repeat(ClipboardImport.MAX_BYTES - home.toUri().length))
        a.click(R.id.pasteHomeButton)
        assertEquals("", a.error())
        a.assertListed(home)
    }

    @Test
    fun fileFromThePickerIsImported() = onBoth { s ->
        val a = launch(s.cls)
        val file = File.createTempFile("profile", ".toml").apply { deleteOnExit() }
        // TOML without pin, diag token or config id, matching the home fixture, which leaves those
        // fields unset.
        file.writeText("server = \"vpn.example:443\"\nserver_public_key = \"SPUB\"\nprivate_key = \"CPRIV\"\n" +
            "address = \"10.8.0.2/32\"\ndns = [\"1.1.1.1\", \"9.9.9.9\"]\nname = \"Дом\"\n")
        pick(a, Uri.fromFile(file))
        a.assertListed(home)
    }

    @Test
    fun filePickerCancelDoesNothingAndUnreadableFileShowsError() {
        val a = launch(TvMainActivity::class.java)
        pick(a, null)
        assertEquals("", a.error())
        pick(a, Uri.fromFile(File(ctx.cacheDir, "missing.json")))
        // An unreadable URI shows an error beginning with FileNotFoundException and imports
        // nothing.
        assertTrue(a.error(), a.error().startsWith("FileNotFoundException"))
        a.assertListed()
    }

    /** Clicks the file button and answers the document picker with [uri] (null: cancelled). */
    private fun pick(a: Activity, uri: Uri?) {
        a.click(R.id.fileButton)
        // The file button must have started ACTION_OPEN_DOCUMENT for a result, which is answered
        // below.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        // A cancel still carries an intent, with null data, so the screen must go by the result
        // code.
        shadowOf(a).receiveResult(req.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    @Test
    fun qrScanImportsWithCameraGranted() {
        app.grantPermissions(Manifest.permission.CAMERA)
        val a = launch(MainActivity::class.java)
        // The scanned text has a prefix before the URI; the import still succeeds and the import
        // box stays hidden.
        scan(a, "URL: " + home.toUri())
        a.assertListed(home)
        assertTrue(!a.shown(R.id.importBox))
    }

    @Test
    fun qrScanErrors() {
        val a = launch(MainActivity::class.java)
        // MainActivity requests notification permission at start, and that request must be
        // answered before the camera request becomes the next one.
        answerPermission(a, Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED) // asked at start
        a.click(R.id.scanQrButton)
        answerPermission(a, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED)
        assertEquals(a.getString(R.string.err_camera_denied), a.error())
        // When the camera permission is denied, the scanner is never started.
        assertNull(shadowOf(a).peekNextStartedActivityForResult())
        // A grant from the system dialog launches the scanner.
        a.click(R.id.scanQrButton)
        answerPermission(a, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED)
        // Recorded as granted, so the next scan click goes straight to the scanner instead of
        // asking again.
        app.grantPermissions(Manifest.permission.CAMERA) // as the platform records it
        // The grant has already started the scanner, so no click is needed; whitespace-only
        // content is reported as an unreadable QR.
        scan(a, "   ", launched = true)
        assertEquals(a.getString(R.string.err_qr_unreadable), a.error())
        scan(a, "hello")
        assertEquals(badConfig, a.error())
        assertTrue(a.shown(R.id.importBox))
        // A cancelled scan leaves the previous error shown and imports nothing.
        scan(a, null)
        assertEquals(badConfig, a.error())
        a.assertListed()
    }

    /** Answers the system permission dialog, started for a result, as the platform does. */
    private fun answerPermission(a: Activity, permission: String, result: Int) {
        // The extras the platform's permission request uses for names and results, read here and
        // replayed in the answer.
        val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        val req = shadowOf(a).nextStartedActivityForResult
        // Each request must ask for exactly one permission.
        assertEquals(listOf(permission), req.intent.getStringArrayExtra(names)!!.toList())
        val answer = Intent().putExtra(names, arrayOf(permission))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result))
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, answer)
        idle()
    }

    /** Answers the scanner with [contents] (null: cancelled); [launched] when it was already started. */
    private fun scan(a: Activity, contents: String?, launched: Boolean = false) {
        if (!launched) a.click(R.id.scanQrButton)
        val req = shadowOf(a).nextStartedActivityForResult
        // The started scanner must be PortraitCaptureActivity, and it is answered with SCAN_RESULT
        // and SCAN_RESULT_FORMAT extras.
        assertEquals(PortraitCaptureActivity::class.java.name, req.intent.component!!.className)
        val result = Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE")
        shadowOf(a).receiveResult(req.intent, if (contents == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        idle()
    }

    @Test
    fun umbraLinkIsImportedAtStartAndAsNewIntent() = onBoth { s ->
        val c = Robolectric.buildActivity(s.cls, Intent(Intent.ACTION_VIEW, Uri.parse(home.toUri())).setClass(ctx, s.cls))
        val a = c.also { opened += it }.setup().get()
        a.assertListed(home)
        // A link at start both imports the profile and fills the input with the link text.
        assertEquals(home.toUri(), a.text(R.id.credsInput))
        // A non-umbra link arriving through onNewIntent is ignored.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://cabinet.example/x")))
        a.assertListed(home)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(work.toUri())))
        a.assertListed(home, work)
    }

    @Test
    fun pickAndDeleteProfilesLockedForTheActiveWhileUp() = onBoth { s ->
        store.upsert(home)
        store.upsert(work)
        val a = launch(s.cls)
        // Tapping a row while disconnected makes that profile active.
        a.rows().getChildAt(0).performClick()
        assertEquals(store.list()[0].id, store.activeId())
        assertTrue(a.rows().getChildAt(0).findViewById<TextView>(R.id.profileLabel).text.endsWith(a.getString(R.string.active_badge)))
        // While connected, switching to another profile is refused and the active profile stays.
        a.status(UmbraVpnService.STATUS_CONNECTED)
        a.rows().getChildAt(1).performClick()
        assertEquals(a.getString(R.string.err_switch_while_connected), a.error())
        assertEquals(store.list()[0].id, store.activeId())
        a.rows().getChildAt(0).findViewById<View>(R.id.profileDelete).performClick()
        // While connected, the active profile cannot be deleted, but the inactive one can.
        assertEquals(a.getString(R.string.err_delete_active_connected), a.error())
        a.rows().getChildAt(1).findViewById<View>(R.id.profileDelete).performClick()
        a.assertListed(home)
        // DISCONNECTING still counts as up, so deleting the active profile is still refused.
        a.status(UmbraVpnService.STATUS_DISCONNECTING)
        a.rows().getChildAt(0).findViewById<View>(R.id.profileDelete).performClick()
        a.assertListed(home)
        a.status(UmbraVpnService.STATUS_DISCONNECTED)
        // The active profile can be deleted only once the status is DISCONNECTED.
        a.rows().getChildAt(0).findViewById<View>(R.id.profileDelete).performClick()
        a.assertListed()
    }

    @Test
    fun toggleConnectsShowsEachStatusAndDisconnects() = onBoth { s ->
        store.upsert(home)
        val a = launch(s.cls)
        val phone = s.cls == MainActivity::class.java
        a.click(R.id.toggleButton)
        // The click starts UmbraVpnService with ACTION_CONNECT.
        val connect = app.nextStartedService
        assertEquals(UmbraVpnService.ACTION_CONNECT, connect.action)
        assertEquals(UmbraVpnService::class.java.name, connect.component!!.className)
        a.status(UmbraVpnService.STATUS_CONNECTING)
        assertEquals(a.getString(R.string.status_connecting), a.text(R.id.statusTitle))
        val tips = a.resources.getStringArray(R.array.connect_fun_tips).toList()
        // While connecting, the phone shows one of the connect_fun_tips strings, and the TV shows
        // the fixed status_sub_connecting.
        assertTrue(if (phone) a.text(R.id.statusSub) in tips else a.text(R.id.statusSub) == a.getString(R.string.status_sub_connecting))
        a.status(UmbraVpnService.STATUS_CONNECTED)
        assertEquals(a.getString(R.string.status_connected), a.text(R.id.statusTitle))
        assertEquals(R.drawable.bg_dot_ok, a.dot())
        // The connected subtitle differs: the phone wraps the profile name in a sentence, and the
        // TV shows only the name.
        assertEquals(if (phone) "Профиль «Дом» — трафик защищён" else "Дом", a.text(R.id.statusSub))
        assertEquals(a.getString(R.string.disconnect), a.text(R.id.toggleButton))
        a.click(R.id.toggleButton)
        assertEquals(UmbraVpnService.ACTION_DISCONNECT, nextAction())
        a.status(UmbraVpnService.STATUS_DISCONNECTING)
        assertEquals(a.getString(R.string.status_disconnecting), a.text(R.id.statusTitle))
        // The toggle is disabled while disconnecting.
        assertTrue(!a.findViewById<View>(R.id.toggleButton).isEnabled)
        a.status(UmbraVpnService.STATUS_DISCONNECTED)
        assertEquals(a.getString(R.string.status_disconnected), a.text(R.id.statusTitle))
        assertEquals(a.getString(R.string.connect), a.text(R.id.toggleButton))
        a.status(UmbraVpnService.STATUS_ERROR, "Сервер не ответил вовремя. Проверьте интернет и адрес.")
        assertEquals(a.getString(R.string.status_error), a.text(R.id.statusTitle))
        assertEquals(R.drawable.bg_dot_bad, a.dot())
        // On error, the subtitle shows the server and the error text appears exactly as sent.
        assertEquals("vpn.example:443", a.text(R.id.statusSub))
        assertEquals("Сервер не ответил вовремя. Проверьте интернет и адрес.", a.error())
        // No further service start follows the disconnect.
        assertNull(nextAction())
    }

    @Test
    fun toggleNeedsAProfileAndVpnConsent() = onBoth { s ->
        val a = launch(s.cls)
        assertTrue(!a.findViewById<View>(R.id.toggleButton).isEnabled)
        // performClick calls the listener even though the toggle is disabled; the handler shows
        // the add-a-profile error and opens the import box.
        a.click(R.id.toggleButton)
        assertEquals("Сначала добавьте профиль (umbra://, JSON или файл).", a.error())
        assertTrue(a.shown(R.id.importBox))
        assertNull(nextAction())
        store.upsert(home)
        val consent = Intent("android.net.vpn.PREPARE")
        // From here on, VpnService.prepare returns a consent intent, so each toggle first asks for
        // consent.
        ShadowVpnService.setPrepareResult(consent)
        // The first answer cancels, which gives an error and no start; the second approves, which
        // starts the connect.
        for (answer in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            a.click(R.id.toggleButton)
            val req = shadowOf(a).nextStartedActivityForResult
            assertEquals(consent.action, req.intent.action)
            shadowOf(a).receiveResult(req.intent, answer, null)
            idle()
            if (answer == Activity.RESULT_CANCELED) {
                assertTrue(a.error(), a.error().startsWith("Нужно разрешение VPN. Подтвердите системный диалог"))
                assertNull(nextAction())
            }
        }
        assertEquals(UmbraVpnService.ACTION_CONNECT, nextAction())
    }

    /** The service sends FriendlyError texts; the screens show them as sent, and connected clears them. */
    @Test
    fun errorStatusShowsTheServiceTextAsSent() = onBoth { s ->
        store.upsert(home)
        val a = launch(s.cls)
        for ((status, sent) in listOf(
            UmbraVpnService.STATUS_ERROR to "Не совпал tls_cert_pin. Перевыпустите конфиг в кабинете и импортируйте заново.",
            UmbraVpnService.STATUS_ERROR to
                "Нужен конфиг с tls_cert_pin (клиент 0.2.31+). Перевыпустите устройство в кабинете и импортируйте новый URI.",
            UmbraVpnService.STATUS_ERROR to "Связь оборвалась.",
            UmbraVpnService.STATUS_CONNECTING to "Связь оборвалась, переподключение…",
        )) {
            // Error texts are shown verbatim, including one sent with CONNECTING.
            a.status(status, sent)
            assertEquals(sent, a.error())
        }
        // DISCONNECTED with an empty error keeps the last shown message.
        a.status(UmbraVpnService.STATUS_DISCONNECTED, "")
        assertEquals("Связь оборвалась, переподключение…", a.error())
        a.status(UmbraVpnService.STATUS_CONNECTED)
        assertEquals("", a.error())
    }

    @Test
    fun infoPanelShowsStatusServerIpDnsAndSince() {
        store.upsert(home)
        val a = launch(MainActivity::class.java)
        assertTrue(!a.shown(R.id.infoMeta))
        a.click(R.id.infoToggle)
        assertTrue(a.shown(R.id.infoMeta))
        // Any fixed connected_at value works; it is formatted with a DateFormat SHORT date and
        // MEDIUM time in the default locale.
        val since = 1_700_000_000_000L
        a.status(UmbraVpnService.STATUS_CONNECTED, since = since)
        val at = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(since))
        assertEquals(
            "Статус: connected\nСервер: vpn.example:443\nIP: 10.8.0.2/32\nDNS: 1.1.1.1, 9.9.9.9\nПодключено с: $at",
            a.text(R.id.infoMeta),
        )
        a.status(UmbraVpnService.STATUS_DISCONNECTED)
        assertTrue(a.text(R.id.infoMeta), a.text(R.id.infoMeta).startsWith("Статус: disconnected\n"))
        // Once disconnected, the "connected since" line is left empty.
        assertTrue(a.text(R.id.infoMeta).endsWith("Подключено с: "))
        a.click(R.id.infoToggle)
        assertTrue(!a.shown(R.id.infoMeta))
    }

    @Test
    fun cabinetButtonOpensTheCabinetPage() = onBoth { s ->
        val a = launch(s.cls)
        // Drops activities started during setup, so the next started activity is the cabinet page.
        shadowOf(a).clearNextStartedActivities()
        a.click(s.cabinet)
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://cabinet.example/app", open.dataString)
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun AlertDialog.press(which: Int) {
        // Clicks the button and idles, so the handler's effects are applied before the caller
        // asserts.
        getButton(which).performClick()
        idle()
    }

    @Test
    fun diagPromptYesStoresOptInThenAutoConnects() = onBoth(start.copy(diagPromptSeen = false, autoConnect = true)) { s ->
        store.upsert(home)
        // Reset so that latestDialog returns only dialogs from this launch.
        ShadowDialog.reset()
        launch(s.cls)
        // Auto-connect waits until the prompt is answered.
        assertNull(nextAction())
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        // Yes stores both diagPromptSeen and diagOptIn, and keeps autoConnect.
        assertEquals(start.copy(diagPromptSeen = true, diagOptIn = true, autoConnect = true), store.settings())
        assertEquals(UmbraVpnService.ACTION_CONNECT, nextAction())
    }

    @Test
    fun diagPromptCancelOrNoStoresOptOut() {
        fresh(start.copy(diagPromptSeen = false))
        store.upsert(home)
        ShadowDialog.reset()
        launch(TvMainActivity::class.java)
        // Cancelling counts as no: seen is stored and opt-in stays off.
        latestDialog()!!.cancel()
        idle()
        assertEquals(start.copy(diagPromptSeen = true), store.settings())
        assertNull(nextAction()) // auto-connect off
        ShadowDialog.reset()
        launch(MainActivity::class.java)
        assertNull(latestDialog()) // asked once only
        // A stored opt-in is cleared by No, and auto-connect still runs once the prompt closes.
        store.setSettings(start.copy(diagPromptSeen = false, diagOptIn = true, autoConnect = true))
        launch(MainActivity::class.java)
        latestDialog()!!.press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(start.copy(diagPromptSeen = true, autoConnect = true), store.settings())
        assertEquals(UmbraVpnService.ACTION_CONNECT, nextAction())
    }

    /** Opening a screen while the tunnel is up must not send another CONNECT (which redials). */
    @Test
    fun autoConnectSkippedWhileTheTunnelIsUp() = onBoth(start.copy(autoConnect = true)) { s ->
        store.upsert(home)
        // Marks the tunnel as up through the service's shared status holder, which the screen
        // shows on launch.
        UmbraVpnService.latestStatus.set(UmbraVpnService.STATUS_CONNECTED to "")
        val a = launch(s.cls)
        assertEquals(a.getString(R.string.status_connected), a.text(R.id.statusTitle))
        assertNull(nextAction())
    }

    @Test
    fun batteryPromptOnceOnFirstConnected() = onBoth { s ->
        store.upsert(home)
        val a = launch(s.cls)
        ShadowDialog.reset()
        // CONNECTING does not prompt; the first CONNECTED does, and the store marks the prompt
        // shown before any answer is given.
        a.status(UmbraVpnService.STATUS_CONNECTING)
        assertNull(latestDialog())
        a.status(UmbraVpnService.STATUS_CONNECTED)
        val dialog = latestDialog()!!
        assertEquals(a.getString(R.string.battery_prompt_body), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(store.batteryPromptShown())
        dialog.press(AlertDialog.BUTTON_NEGATIVE)
        ShadowDialog.reset()
        a.status(UmbraVpnService.STATUS_DISCONNECTED)
        // A second connection in the same screen does not prompt again.
        a.status(UmbraVpnService.STATUS_CONNECTED)
        assertNull(latestDialog())
    }

    @Test
    fun batteryPromptSkippedWhenAlreadyExempt() {
        store.upsert(home)
        // When the app is already exempt from battery optimizations, no dialog appears, but the
        // prompt is still recorded as shown.
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, true)
        ShadowDialog.reset()
        launch(TvMainActivity::class.java).status(UmbraVpnService.STATUS_CONNECTED)
        assertNull(latestDialog())
        assertTrue(store.batteryPromptShown())
    }
}
