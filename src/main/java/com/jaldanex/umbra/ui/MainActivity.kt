package com.jaldanex.umbra.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.jaldanex.umbra.BuildConfig
import com.jaldanex.umbra.R
import com.jaldanex.umbra.data.Profile
import com.jaldanex.umbra.data.ProfileStore
import com.jaldanex.umbra.notif.CabinetNotifHost
import com.jaldanex.umbra.update.UpdateChecker
import com.jaldanex.umbra.vpn.UmbraVpnService
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlin.concurrent.thread

// Главный экран: статус, кнопка, список профилей. Обновляется через broadcast от сервиса.
class MainActivity : AppCompatActivity() {

    private lateinit var store: ProfileStore
    private lateinit var statusDot: View
    private lateinit var statusTitle: TextView
    private lateinit var statusSub: TextView
    private lateinit var connectMotion: ConnectStatusMotion
    private lateinit var toggleButton: Button
    private lateinit var errorText: TextView
    private lateinit var activeMeta: TextView
    private lateinit var profilesList: LinearLayout
    private lateinit var profilesEmpty: TextView
    private lateinit var importBox: View
    private lateinit var credsInput: EditText
    private lateinit var infoMeta: TextView
    private lateinit var versionText: TextView
    private lateinit var updateBanner: TextView
    /**
     * Download link from the last update check. While it is empty, tapping the update banner does
     * nothing.
     */
    private var updateUrl: String = ""
    private lateinit var settingsButton: Button
    private lateinit var notifHost: CabinetNotifHost
    private lateinit var settingsDrawer: SettingsDrawerController
    /**
     * Whether the details block is expanded. refreshInfo does no work while this is false.
     */
    private var infoOpen = false
    /**
     * Time the tunnel connected, in epoch milliseconds, or 0 when unknown or disconnected. Only
     * renderStatus and refreshInfo use it.
     */
    private var connectedAtMs = 0L
    /**
     * Last status passed to renderStatus. doToggle, isTunnelUp and updateConnectEnabled all decide
     * from this copy rather than asking the service.
     */
    private var tunnelStatus: String = UmbraVpnService.STATUS_DISCONNECTED
    /**
     * Makes sure maybeAutoConnect starts a connection at most once per activity instance.
     */
    private var autoConnectAttempted = false

    /**
     * Receives the result of the system VPN consent dialog that beginConnect launches. The service
     * is started only if the user accepted.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            startVpn()
        } else {
            showError("Нужно разрешение VPN. Подтвердите системный диалог Android.")
        }
    }

    /**
     * Asks for the notification permission on newer Android versions. The result is ignored, and
     * the screen works either way.
     */
    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private val openDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        // Any failure here is shown through FriendlyError: an unreadable stream, a null reader, or
        // a parse or store error inside importRaw.
        runCatching {
            val text = contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                ?: error("не удалось прочитать файл")
            importRaw(text)
        }.onFailure { showError(FriendlyError.of(it)) }
    }

    /**
     * Handles the QR scanner result. The scanned text is cleaned first and then imported.
     */
    private val qrScan = registerForActivityResult(ScanContract()) { result ->
        val text = normalizeScannedCreds(result.contents)
        if (text.isNotEmpty()) {
            credsInput.setText(text)
            // On success the import box closes. On failure it stays open with the scanned text
            // already in the field, so the user can correct it.
            if (importRaw(text)) importBox.visibility = View.GONE
            else importBox.visibility = View.VISIBLE
        } else if (result.contents != null) {
            showError(getString(R.string.err_qr_unreadable))
        }
    }

    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchQrScan()
        else showError(getString(R.string.err_camera_denied))
    }

    /**
     * Missing extras fall back to an empty status, an empty error and 0. renderStatus treats an
     * empty status as disconnected, and 0 leaves the stored connect time alone.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            renderStatus(
                status = intent?.getStringExtra(UmbraVpnService.EXTRA_STATUS) ?: "",
                error = intent?.getStringExtra(UmbraVpnService.EXTRA_ERROR) ?: "",
                sinceMs = intent?.getLongExtra(UmbraVpnService.EXTRA_CONNECTED_AT, 0L) ?: 0L,
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = ProfileStore(this)

        statusDot = findViewById(R.id.statusDot)
        statusTitle = findViewById(R.id.statusTitle)
        statusSub = findViewById(R.id.statusSub)
        connectMotion = ConnectStatusMotion(this, statusDot, statusSub)
        toggleButton = findViewById(R.id.toggleButton)
        errorText = findViewById(R.id.errorText)
        activeMeta = findViewById(R.id.activeMeta)
        profilesList = findViewById(R.id.profilesList)
        profilesEmpty = findViewById(R.id.profilesEmpty)
        importBox = findViewById(R.id.importBox)
        credsInput = findViewById(R.id.credsInput)
        infoMeta = findViewById(R.id.infoMeta)
        versionText = findViewById(R.id.versionText)
        // Version label is filled from the build version name.
        versionText.text = getString(R.string.version_fmt, BuildConfig.VERSION_NAME)
        updateBanner = findViewById(R.id.updateBanner)
        updateBanner.setOnClickListener {
            val url = updateUrl
            if (url.isNotBlank()) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
        settingsButton = findViewById(R.id.settingsButton)
        // The drawer is built before notifHost exists, so its callbacks check isInitialized.
        // Opening the notifications tab marks items read and resets the badge to zero.
        settingsDrawer = SettingsDrawerController(
            activity = this,
            store = store,
            showNotifsTab = true,
            onNotifsOpened = {
                if (::notifHost.isInitialized) {
                    notifHost.markRead()
                    updateSettingsBadge(0)
                }
            },
            onNotifsOpen = { if (::notifHost.isInitialized) notifHost.refreshInbox() },
        )
        // Unread counts from the host update the settings button badge. New items are pushed into
        // the already-created drawer.
        notifHost = CabinetNotifHost(
            activity = this,
            notifyEnabled = { store.notifyCabinet() },
            disconnectedFooterOnly = false,
            onUnreadChanged = { n -> updateSettingsBadge(n) },
            onItemsChanged = { items ->
                settingsDrawer.showNotifs(items)
            },
        )
        settingsButton.setOnClickListener {
            settingsDrawer.open()
        }

        // Back first closes the settings drawer if it is open. Otherwise the callback turns itself
        // off, re-dispatches the press so the default back behaviour runs, and turns itself back
        // on for next time.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (settingsDrawer.isOpen()) {
                        settingsDrawer.close()
                    } else {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            },
        )

        toggleButton.setOnClickListener { doToggle() }
        findViewById<Button>(R.id.addButton).setOnClickListener {
            importBox.visibility = View.VISIBLE
        }
        findViewById<Button>(R.id.pasteHomeButton).setOnClickListener { pasteAndImportHome() }
        findViewById<Button>(R.id.hideImportButton).setOnClickListener {
            importBox.visibility = View.GONE
        }
        findViewById<Button>(R.id.pasteInImportButton).setOnClickListener { pasteIntoImportField() }
        findViewById<Button>(R.id.scanQrButton).setOnClickListener { startQrScan() }
        // Typed text is imported and the box is hidden whether or not the import succeeded. Any
        // error shows in errorText.
        findViewById<Button>(R.id.importButton).setOnClickListener {
            importRaw(credsInput.text.toString())
            importBox.visibility = View.GONE
        }
        findViewById<Button>(R.id.fileButton).setOnClickListener {
            // The final wildcard type lets the picker accept any file. Parsing decides whether the
            // content is usable.
            openDocument.launch(arrayOf("application/json", "text/plain", "application/*", "*/*"))
        }
        findViewById<Button>(R.id.cabinetButton).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cabinet_url))))
        }
        findViewById<TextView>(R.id.infoToggle).setOnClickListener {
            infoOpen = !infoOpen
            infoMeta.visibility = if (infoOpen) View.VISIBLE else View.GONE
            refreshInfo()
        }

        handleIncoming(intent)
        refreshProfiles()
        // First render uses only the snapshot status, with no error and no connect time. onStart
        // renders again with the full snapshot.
        renderStatus(UmbraVpnService.latestStatus.get().first, "", 0L)
        // The update check runs only when the stored setting allows it.
        if (store.checkUpdates()) checkForUpdate()

        // После диалога диагностики — попытка автоподключения.
        DiagPrompt.maybeAsk(this, store) {
            maybeAutoConnect()
        }

        // POST_NOTIFICATIONS is a runtime permission from API 33 onward, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= 33) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** Подключиться по сохранённой опции автоподключения, если диалог диагностики уже пройден. */
    private fun maybeAutoConnect() {
        // The flag is set only after the diagnostics prompt has been seen. A call made before that
        // can be retried later; after the flag is set, the other checks never run again.
        if (autoConnectAttempted) return
        if (!store.settings().diagPromptSeen) return
        autoConnectAttempted = true
        // Stops if auto-connect is off, there is no active bundle, or the tunnel is already in any
        // non-idle state.
        if (!store.autoConnect()) return
        if (store.activeBundle() == null) return
        if (isTunnelUp()) return
        beginConnect()
    }

    /**
     * The network check runs on a background thread. The result is applied on the UI thread.
     */
    private fun checkForUpdate() {
        thread(name = "umbra-update-check") {
            val result = UpdateChecker.check(BuildConfig.VERSION_NAME)
            runOnUiThread {
                // The activity may have finished or been destroyed while the check was running. In
                // that case the views are left untouched.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // The banner appears only when an update exists and a download link is present.
                // Any other result hides it.
                if (result.available && result.downloadUrl.isNotBlank()) {
                    updateUrl = result.downloadUrl
                    updateBanner.visibility = View.VISIBLE
                    updateBanner.text = getString(R.string.update_available_fmt, result.remoteVersion)
                } else {
                    updateBanner.visibility = View.GONE
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered as not exported, so only broadcasts from inside the app reach statusReceiver.
        ContextCompat.registerReceiver(
            this, statusReceiver, IntentFilter(UmbraVpnService.ACTION_STATUS),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Broadcasts sent while the screen was stopped were missed, so the service's latest
        // status, error and connect time are re-read here.
        val (status, error) = UmbraVpnService.latestStatus.get()
        renderStatus(status, error, UmbraVpnService.connectedAtMs.get())
        notifHost.onStart()
    }

    override fun onStop() {
        // Closes the drawer and stops the connect animation when the screen leaves view. The
        // isInitialized guards keep these calls from failing on fields that are not yet set.
        if (::settingsDrawer.isInitialized) settingsDrawer.close()
        if (::connectMotion.isInitialized) connectMotion.stop(success = false)
        notifHost.onStop()
        // Pairs with the registration in onStart. The receiver is only active between onStart and
        // onStop.
        unregisterReceiver(statusReceiver)
        super.onStop()
    }

    override fun onDestroy() {
        if (::connectMotion.isInitialized) connectMotion.stop(success = false)
        super.onDestroy()
    }

    /**
     * Shows the unread count on the settings button, capped at 9 (for example, 12 unread shows as
     * 9). A count of zero or less shows the plain label.
     */
    private fun updateSettingsBadge(count: Int) {
        if (!::settingsButton.isInitialized) return
        settingsButton.text = if (count > 0) {
            getString(R.string.settings_badge_fmt, count.coerceAtMost(9))
        } else {
            getString(R.string.settings)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncoming(intent)
    }

    private fun handleIncoming(intent: Intent?) {
        val data = intent?.data?.toString()?.takeIf { it.isNotBlank() } ?: return
        if (data.startsWith("umbra://")) {
            credsInput.setText(data)
            importRaw(data)
        }
    }

    /**
     * Imports from the clipboard straight from the home screen, without opening the import box.
     * Empty or oversized clipboard content gives an error.
     */
    private fun pasteAndImportHome() {
        when (val r = ClipboardImport.readCapped(this)) {
            is ClipboardImport.Result.Empty -> showError(getString(R.string.err_clipboard_empty))
            is ClipboardImport.Result.TooLarge -> showError(getString(R.string.err_clipboard_too_large))
            is ClipboardImport.Result.Ok -> {
                Toast.makeText(this, R.string.toast_pasted, Toast.LENGTH_SHORT).show()
                importRaw(r.text)
            }
        }
    }

    /**
     * An empty clipboard opens the import box so the user can type instead. Successful pasted text
     * is placed in the field, imported and the box closed, even if the import itself failed.
     */
    private fun pasteIntoImportField() {
        when (val r = ClipboardImport.readCapped(this)) {
            is ClipboardImport.Result.Empty -> {
                showError(getString(R.string.err_clipboard_empty))
                importBox.visibility = View.VISIBLE
            }
            is ClipboardImport.Result.TooLarge -> showError(getString(R.string.err_clipboard_too_large))
            is ClipboardImport.Result.Ok -> {
                credsInput.setText(r.text)
                Toast.makeText(this, R.string.toast_pasted, Toast.LENGTH_SHORT).show()
                importRaw(r.text)
                importBox.visibility = View.GONE
            }
        }
    }

    /**
     * Asks for the camera permission first when it is missing. The cameraPermission callback then
     * either launches the scanner or shows an error.
     */
    private fun startQrScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchQrScan()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchQrScan() {
        // The scanner looks only for QR codes, stays in portrait through PortraitCaptureActivity,
        // and does not beep.
        val options = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt(getString(R.string.scan_qr_prompt))
            .setBeepEnabled(false)
            .setOrientationLocked(true)
            .setBarcodeImageEnabled(true)
            .setCaptureActivity(PortraitCaptureActivity::class.java)
        qrScan.launch(options)
    }

    /**
     * Returns an empty string for null or blank input, which the QR callback treats as unreadable.
     */
    private fun normalizeScannedCreds(raw: String?): String {
        var s = raw?.trim().orEmpty()
        if (s.isEmpty()) return ""
        s = s.trimStart(*charArrayOf())
        // Убираем префикс «URL:»
        if (s.startsWith("URL:", ignoreCase = true)) {
            s = s.substring(4).trim()
        }
        return s
    }

    /**
     * Parses the text into a bundle, saves it with upsert, clears the error and redraws the
     * profile list. Any exception in these steps is shown through FriendlyError, and the return
     * value tells callers whether the whole sequence succeeded.
     */
    private fun importRaw(raw: String): Boolean {
        val result = runCatching {
            val bundle = com.jaldanex.umbra.protocol.Bundle.parseAuto(raw)
            store.upsert(bundle)
            Toast.makeText(this, R.string.toast_saved, Toast.LENGTH_SHORT).show()
            showError("")
            refreshProfiles()
        }
        result.onFailure { showError(FriendlyError.of(it)) }
        return result.isSuccess
    }

    private fun doToggle() {
        showError("")
        // Pressing the button while disconnecting does nothing. While connected or connecting it
        // asks the service to disconnect. In any other state it tries to connect.
        when (tunnelStatus) {
            UmbraVpnService.STATUS_DISCONNECTING -> {} // уже отключаемся
            UmbraVpnService.STATUS_CONNECTED, UmbraVpnService.STATUS_CONNECTING -> {
                startService(
                    Intent(this, UmbraVpnService::class.java).setAction(UmbraVpnService.ACTION_DISCONNECT)
                )
            }
            else -> {
                // Without an active bundle nothing connects. An error is shown and the import box
                // opens.
                if (store.activeBundle() == null) {
                    showError(FriendlyError.of("нет кредов"))
                    importBox.visibility = View.VISIBLE
                    return
                }
                beginConnect()
            }
        }
    }

    private fun beginConnect() {
        // VpnService.prepare returns a consent intent when the user has not yet allowed this app
        // as a VPN, and null when consent already exists.
        val prep = VpnService.prepare(this)
        if (prep != null) vpnPermission.launch(prep) else startVpn()
    }

    private fun startVpn() {
        val intent = Intent(this, UmbraVpnService::class.java).setAction(UmbraVpnService.ACTION_CONNECT)
        // The service is started as a foreground service, which Android requires to call
        // startForeground soon after starting.
        ContextCompat.startForegroundService(this, intent)
    }

    // ---------- профили ----------

    private fun refreshProfiles() {
        // Rebuilds every row from the store on each call, after clearing the old rows.
        val profiles = store.list()
        val activeId = store.activeId()
        profilesList.removeAllViews()
        profilesEmpty.visibility = if (profiles.isEmpty()) View.VISIBLE else View.GONE

        val inflater = LayoutInflater.from(this)
        for (p in profiles) {
            val row = inflater.inflate(R.layout.item_profile, profilesList, false)
            val label = row.findViewById<TextView>(R.id.profileLabel)
            val server = row.findViewById<TextView>(R.id.profileServer)
            val del = row.findViewById<TextView>(R.id.profileDelete)
            // When no active id is stored, the first profile in the list is drawn as active.
            val isActive = p.id == activeId || (activeId.isBlank() && p.id == profiles.first().id)
            label.text = p.label + (if (isActive) "" + getString(R.string.active_badge) else "")
            server.text = p.bundle.server
            row.setBackgroundResource(if (isActive) R.drawable.bg_profile_active else R.drawable.bg_profile)
            row.setOnClickListener { selectProfile(p) }
            del.setOnClickListener { deleteProfile(p) }
            profilesList.addView(row)
        }

        // Summary of the active profile. It shows a placeholder text when there is none.
        val active = store.active()
        activeMeta.text = if (active == null) {
            getString(R.string.no_profiles)
        } else {
            buildString {
                append(getString(R.string.meta_name)).append(": ").append(active.label).append('\n')
                append(getString(R.string.meta_server)).append(": ").append(active.bundle.server).append('\n')
                append(getString(R.string.meta_ip)).append(": ").append(active.bundle.address.ifBlank { "" })
            }
        }
        refreshInfo()
        // The connect button is enabled only when there is at least one profile or the tunnel is
        // up.
        updateConnectEnabled(profiles.isNotEmpty())
    }

    private fun selectProfile(p: Profile) {
        // Switching is refused in every non-idle tunnel state, including connecting and
        // disconnecting.
        if (isTunnelUp()) {
            showError(getString(R.string.err_switch_while_connected))
            return
        }
        runCatching { store.setActive(p.id) }
            .onFailure { showError(FriendlyError.of(it)) }
        // The list is redrawn even if setActive failed, so it always shows what the store holds.
        refreshProfiles()
    }

    private fun deleteProfile(p: Profile) {
        // Only the active profile is protected while the tunnel is up. Other profiles can be
        // deleted at any time.
        if (isTunnelUp() && store.active()?.id == p.id) {
            showError(getString(R.string.err_delete_active_connected))
            return
        }
        runCatching { store.delete(p.id) }
            .onFailure { showError(FriendlyError.of(it)) }
        refreshProfiles()
    }

    // ---------- статус ----------

    private fun isTunnelUp(): Boolean =
        tunnelStatus == UmbraVpnService.STATUS_CONNECTED ||
            tunnelStatus == UmbraVpnService.STATUS_CONNECTING ||
            tunnelStatus == UmbraVpnService.STATUS_DISCONNECTING

    /**
     * Disabled while disconnecting. Otherwise enabled if the tunnel is up or profiles exist:
     * connected is always enabled, while disconnected with no profiles is disabled. Idle states
     * use the primary style and tunnel states use the ghost style.
     */
    private fun updateConnectEnabled(hasProfiles: Boolean) {
        val transient = tunnelStatus == UmbraVpnService.STATUS_DISCONNECTING
        toggleButton.isEnabled = !transient && (isTunnelUp() || hasProfiles)
        if (!isTunnelUp()) {
            toggleButton.setBackgroundResource(R.drawable.bg_button_primary)
            toggleButton.setTextColor(ContextCompat.getColor(this, R.color.on_accent))
        } else {
            toggleButton.setBackgroundResource(R.drawable.bg_button_ghost)
            toggleButton.setTextColor(ContextCompat.getColor(this, R.color.ink))
        }
    }

    private fun renderStatus(status: String, error: String, sinceMs: Long) {
        // A blank status counts as disconnected.
        tunnelStatus = status.ifBlank { UmbraVpnService.STATUS_DISCONNECTED }
        // A positive time replaces the stored connect time, and 0 keeps the old one. A
        // disconnected status always resets it to 0, so a reconnect starts fresh.
        if (sinceMs > 0) connectedAtMs = sinceMs
        if (tunnelStatus == UmbraVpnService.STATUS_DISCONNECTED) connectedAtMs = 0L
        val hasProfiles = store.list().isNotEmpty()
        when (tunnelStatus) {
            UmbraVpnService.STATUS_CONNECTED -> {
                statusDot.setBackgroundResource(R.drawable.bg_dot_ok)
                statusTitle.setText(R.string.status_connected)
                if (::connectMotion.isInitialized) connectMotion.onConnected()
                // Shows the active profile label when there is one, otherwise the active server.
                val name = store.active()?.label.let { if (it != null) "Профиль «$it" else store.active()?.bundle?.server.orEmpty() }
                val tip = getString(R.string.status_sub_connected_tip)
                statusSub.text = listOf(name, tip).filter { it.isNotBlank() }.joinToString("")
                toggleButton.setText(R.string.disconnect)
                BatteryPrompt.maybeAsk(this, store)
            }
            UmbraVpnService.STATUS_CONNECTING -> {
                statusDot.setBackgroundResource(R.drawable.bg_dot_ok)
                statusTitle.setText(R.string.status_connecting)
                if (::connectMotion.isInitialized) connectMotion.startConnecting()
                toggleButton.setText(R.string.disconnect)
            }
            UmbraVpnService.STATUS_DISCONNECTING -> {
                if (::connectMotion.isInitialized) connectMotion.stop(success = false)
                statusDot.setBackgroundResource(R.drawable.bg_dot_ok)
                statusTitle.setText(R.string.status_disconnecting)
                statusSub.setText(R.string.status_sub_ready)
                toggleButton.setText(R.string.disconnect)
            }
            UmbraVpnService.STATUS_ERROR -> {
                if (::connectMotion.isInitialized) connectMotion.stop(success = false)
                statusDot.setBackgroundResource(R.drawable.bg_dot_bad)
                statusTitle.setText(R.string.status_error)
                // On error, the subtitle shows the active server, or the ready text when there is
                // no active profile.
                statusSub.text = store.active()?.bundle?.server ?: getString(R.string.status_sub_ready)
                toggleButton.setText(R.string.connect)
            }
            else -> {
                if (::connectMotion.isInitialized) connectMotion.stop(success = false)
                statusDot.setBackgroundResource(R.drawable.bg_dot)
                statusTitle.setText(R.string.status_disconnected)
                statusSub.setText(if (hasProfiles) R.string.status_sub_ready else R.string.status_sub_empty)
                toggleButton.setText(R.string.connect)
            }
        }
        updateConnectEnabled(hasProfiles)
        // Lets the open drawer update settings that depend on the tunnel state.
        if (::settingsDrawer.isInitialized) settingsDrawer.refreshTunnelSensitive()

        val friendly = FriendlyError.of(error)
        // An error message is shown only while not disconnected. A connected status clears it, and
        // in other cases the current message stays as it is.
        if (friendly.isNotBlank() && tunnelStatus != UmbraVpnService.STATUS_DISCONNECTED) {
            showError(friendly)
        } else if (tunnelStatus == UmbraVpnService.STATUS_CONNECTED) {
            showError("")
        } else if (error.isBlank()) {
            // keep as is
        }
        refreshInfo()
    }

    private fun refreshInfo() {
        if (!infoOpen) return
        val active = store.active()
        // DNS servers of the active bundle are joined with commas. The result is empty when there
        // is no active profile.
        val dns = active?.bundle?.dns?.joinToString(", ").orEmpty().ifBlank { "" }
        // The connect time is formatted with a short date and a medium-length time. It is empty
        // when no connect time is known.
        val since = if (connectedAtMs > 0L) {
            java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM)
                .format(java.util.Date(connectedAtMs))
        } else ""
        infoMeta.text = buildString {
            append(getString(R.string.meta_status)).append(": ").append(tunnelStatus).append('\n')
            append(getString(R.string.meta_server)).append(": ").append(active?.bundle?.server.orEmpty()).append('\n')
            append(getString(R.string.meta_ip)).append(": ").append(active?.bundle?.address.orEmpty()).append('\n')
            append(getString(R.string.meta_dns)).append(": ").append(dns).append('\n')
            append(getString(R.string.meta_since)).append(": ").append(since)
        }
    }

    /**
     * A blank message hides the error view and clears its text. Other messages make it visible.
     */
    private fun showError(msg: String) {
        if (msg.isBlank()) {
            errorText.visibility = View.GONE
            errorText.text = ""
        } else {
            errorText.visibility = View.VISIBLE
            errorText.text = msg
        }
    }
}
