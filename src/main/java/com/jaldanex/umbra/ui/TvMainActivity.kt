package com.jaldanex.umbra.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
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
import kotlin.concurrent.thread

/** Android TV dashboard UI. */
class TvMainActivity : AppCompatActivity() {

    private lateinit var store: ProfileStore
    private var updateUrl: String = ""
    /**
     * Becomes true once maybeAutoConnect gets past the diagnostic-prompt check. Later calls return
     * at once, so auto-connect is tried at most once per activity instance.
     */
    private var autoConnectAttempted = false

    private lateinit var statusDot: View
    private lateinit var statusTitle: TextView
    private lateinit var statusSub: TextView
    private lateinit var toggleButton: Button
    private lateinit var pasteButton: Button
    private lateinit var errorText: TextView
    private lateinit var activeMeta: TextView
    private lateinit var profilesList: LinearLayout
    private lateinit var profilesEmpty: View
    private lateinit var importBox: View
    private lateinit var credsInput: EditText
    private lateinit var versionText: TextView
    private lateinit var updateBanner: TextView
    private lateinit var settingsButton: TextView
    private lateinit var settingsDrawer: SettingsDrawerController
    private lateinit var notifHost: CabinetNotifHost

    /**
     * Last status string from the service, written only by renderStatus, which stores a blank
     * status as "disconnected". The values connected, connecting and disconnecting count as an
     * active tunnel; anything else, including "error", lets a new connect start.
     */
    private var tunnelStatus: String = UmbraVpnService.STATUS_DISCONNECTED

    /**
     * Receives the result of the consent dialog launched by beginConnect. Only RESULT_OK starts
     * the service; any other result leaves the tunnel down and shows the message.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) startVpn() else showError(
            "Нужно разрешение VPN. Подтвердите системный диалог.",
        )
    }

    /**
     * The answer is ignored, since nothing on this screen depends on whether notifications were
     * granted.
     */
    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * A cancelled picker delivers a null uri and does nothing.
     */
    private val openDocument = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // The whole file is read as text. A null stream is turned into an exception by error(), so
        // both an unreadable stream and a read failure reach onFailure and are shown as a friendly
        // error.
        runCatching {
            contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                ?: error("не удалось прочитать файл")
        }
            .onSuccess { importRaw(it) }
            .onFailure { showError(FriendlyError.of(it)) }
    }

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Missing extras become empty strings, so a broadcast with no extras renders as
            // disconnected with no error.
            val s = intent?.getStringExtra(UmbraVpnService.EXTRA_STATUS).orEmpty()
            val err = intent?.getStringExtra(UmbraVpnService.EXTRA_ERROR).orEmpty()
            renderStatus(s, err)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_main)

        // The store must exist before the settings drawer and notification host are built, because
        // both take it or read from it.
        store = ProfileStore(this)
        statusDot = findViewById(R.id.statusDot)
        statusTitle = findViewById(R.id.statusTitle)
        statusSub = findViewById(R.id.statusSub)
        toggleButton = findViewById(R.id.toggleButton)
        pasteButton = findViewById(R.id.pasteButton)
        errorText = findViewById(R.id.errorText)
        activeMeta = findViewById(R.id.activeMeta)
        profilesList = findViewById(R.id.profilesList)
        profilesEmpty = findViewById(R.id.profilesEmpty)
        importBox = findViewById(R.id.importBox)
        credsInput = findViewById(R.id.credsInput)
        versionText = findViewById(R.id.versionText)
        versionText.text = getString(R.string.version_fmt, BuildConfig.VERSION_NAME)
        updateBanner = findViewById(R.id.updateBanner)
        updateBanner.setOnClickListener {
            if (updateUrl.isNotBlank()) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
            }
        }

        settingsButton = findViewById(R.id.settingsButton)
        // The drawer is built before notifHost, so its callbacks check isInitialized before
        // touching it. On close, they mark notifications read, reset the button label to drop the
        // badge, and return D-pad focus to the settings button.
        settingsDrawer = SettingsDrawerController(
            activity = this,
            store = store,
            bigText = false,
            onClose = {
                if (::notifHost.isInitialized) notifHost.markRead()
                settingsButton.text = getString(R.string.settings)
                settingsButton.requestFocus()
            },
            onNotifsOpen = {
                if (::notifHost.isInitialized) notifHost.refreshInbox()
            },
        )
        notifHost = CabinetNotifHost(
            activity = this,
            notifyEnabled = { store.notifyCabinet() },
            onUnreadChanged = { n ->
                settingsButton.text = if (n > 0) {
                    // The badge count is capped at 9: 14 unread shows 9, and 0 restores the plain
                    // label.
                    getString(R.string.settings_badge_fmt, n.coerceAtMost(9))
                } else {
                    getString(R.string.settings)
                }
            },
            onItemsChanged = { items -> settingsDrawer.showNotifs(items) },
        )

        val drawer = findViewById<View>(R.id.settingsDrawer)
        val lp = drawer.layoutParams as FrameLayout.LayoutParams
        // The drawer is 45% of the screen width but at least 420 px. A 1920 px screen gives 864; a
        // 720 px screen gives 324, which is raised to 420.
        lp.width = (resources.displayMetrics.widthPixels * 0.45f).toInt().coerceAtLeast(420)
        lp.gravity = Gravity.END
        drawer.layoutParams = lp
        settingsButton.setOnClickListener { settingsDrawer.open() }
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // While the drawer is open, Back only closes it. Otherwise the callback disables
                // itself and re-dispatches Back so the default handling runs, then re-enables
                // itself so a later Back still reaches the drawer check.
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
        pasteButton.setOnClickListener { pasteAndImport() }
        findViewById<Button>(R.id.pasteInImportButton).setOnClickListener { pasteIntoField(false) }
        findViewById<Button>(R.id.addButton).setOnClickListener { openImportPanel() }
        findViewById<Button>(R.id.hideImportButton).setOnClickListener { closeImportPanel() }
        // The panel is closed after importRaw returns, whatever the result, and focus moves to the
        // toggle.
        findViewById<Button>(R.id.importButton).setOnClickListener {
            importRaw(credsInput.text.toString())
            closeImportPanel()
            toggleButton.requestFocus()
        }
        findViewById<Button>(R.id.fileButton).setOnClickListener {
            openDocument.launch(arrayOf("application/json", "text/plain", "application/*", "*/*"))
        }
        findViewById<View>(R.id.devicesButton).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cabinet_url))))
        }

        handleIncoming(intent)
        refreshProfiles()
        renderStatus(UmbraVpnService.latestStatus.get().first, "")

        // The update check runs only when the stored setting allows it.
        if (store.checkUpdates()) {
            checkForUpdate()
        }

        // Auto-connect waits until the diagnostic prompt is dismissed, and maybeAutoConnect also
        // checks that the prompt was seen.
        DiagPrompt.maybeAsk(this, store, onSettled = {
            maybeAutoConnect()
            if (!isFinishing) pasteButton.requestFocus()
        })
        if (Build.VERSION.SDK_INT >= 33) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** Connects once per launch if auto-connect is on and a profile is ready. */
    private fun maybeAutoConnect() {
        if (autoConnectAttempted) return
        // If the prompt has not been seen yet, this returns without setting the flag, so a later
        // call can still try.
        if (!store.settings().diagPromptSeen) return
        autoConnectAttempted = true
        if (!store.autoConnect()) return
        if (store.activeBundle() == null) return
        // No connect is started while a tunnel is already connecting, connected or disconnecting.
        if (isTunnelUp()) return
        beginConnect()
    }

    private fun openImportPanel() {
        importBox.visibility = View.VISIBLE
        credsInput.requestFocus()
    }

    private fun closeImportPanel(refocusDock: Boolean = true) {
        // When the panel is already hidden, this does nothing and takes no focus. That matters
        // because renderStatus calls it on every connected update.
        if (importBox.visibility != View.VISIBLE) return
        importBox.visibility = View.GONE
        if (refocusDock) pasteButton.requestFocus()
    }

    /** Reads clipboard, imports on success, or shows the matching error. */
    private fun pasteAndImport() {
        // An empty clipboard opens the import panel so the user can type instead. An oversized
        // clipboard only shows an error.
        when (val r = ClipboardImport.readCapped(this)) {
            is ClipboardImport.Result.Empty -> {
                showError(getString(R.string.err_clipboard_empty))
                openImportPanel()
            }
            is ClipboardImport.Result.TooLarge -> showError(getString(R.string.err_clipboard_too_large))
            is ClipboardImport.Result.Ok -> {
                Toast.makeText(this, R.string.toast_pasted, Toast.LENGTH_SHORT).show()
                importRaw(r.text)
                closeImportPanel()
                toggleButton.requestFocus()
            }
        }
    }

    /** Fills the text box; optionally imports at once. */
    private fun pasteIntoField(autoImport: Boolean) {
        when (val r = ClipboardImport.readCapped(this)) {
            is ClipboardImport.Result.Empty -> showError(getString(R.string.err_clipboard_empty))
            is ClipboardImport.Result.TooLarge -> showError(getString(R.string.err_clipboard_too_large))
            is ClipboardImport.Result.Ok -> {
                // The text is always shown in the box, even when it is imported at once.
                credsInput.setText(r.text)
                Toast.makeText(this, R.string.toast_pasted, Toast.LENGTH_SHORT).show()
                if (autoImport) {
                    importRaw(r.text)
                    closeImportPanel()
                } else {
                    // Without auto-import, any old error is cleared and focus moves to the Import
                    // button, so the user can check the text before committing.
                    showError("")
                    findViewById<Button>(R.id.importButton).requestFocus()
                }
            }
        }
    }

    /** Checks for a newer release on a background thread and shows the banner if one exists. */
    private fun checkForUpdate() {
        // The check runs off the UI thread and the result is posted back. Results that arrive
        // after the activity is finishing or destroyed are dropped.
        thread(name = "umbra-tv-update-check") {
            val result = UpdateChecker.check(BuildConfig.VERSION_NAME)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // The banner shows only when there is a usable URL, because its click handler
                // opens updateUrl.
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
        // The receiver is live only between onStart and onStop, so broadcasts sent while stopped
        // are missed. The latestStatus snapshot read just after covers that gap.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        ContextCompat.registerReceiver(
            this,
            statusReceiver,
            IntentFilter(UmbraVpnService.ACTION_STATUS),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        val (s, err) = UmbraVpnService.latestStatus.get()
        renderStatus(s, err)
        notifHost.onStart()
    }

    override fun onStop() {
        // Teardown runs in the reverse order of onStart.
        notifHost.onStop()
        unregisterReceiver(statusReceiver)
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncoming(intent)
    }

    private fun handleIncoming(intent: Intent?) {
        val data = intent?.data?.toString().orEmpty()
        if (data.isNotBlank() && data.startsWith("umbra://")) {
            credsInput.setText(data)
            importRaw(data)
        }
    }

    private fun importRaw(raw: String) {
        runCatching {
            // parseAuto works out the format from the text. Any exception from parsing or saving
            // skips the toast and refresh, shows a friendly error, and opens the panel for
            // correction.
            val b = com.jaldanex.umbra.protocol.Bundle.parseAuto(raw)
            store.upsert(b)
            Toast.makeText(this, R.string.toast_saved, Toast.LENGTH_SHORT).show()
            showError("")
            refreshProfiles()
        }.onFailure {
            showError(FriendlyError.of(it))
            openImportPanel()
        }
    }

    private fun doToggle() {
        showError("")
        // A tap disconnects while connecting or connected, is ignored while disconnecting, and
        // otherwise starts a connect.
        when (tunnelStatus) {
            UmbraVpnService.STATUS_CONNECTED, UmbraVpnService.STATUS_CONNECTING -> {
                startService(
                    Intent(this, UmbraVpnService::class.java)
                        .setAction(UmbraVpnService.ACTION_DISCONNECT),
                )
            }
            UmbraVpnService.STATUS_DISCONNECTING -> return
            else -> {
                // Without an active bundle, nothing is started; the user is sent to the import
                // panel.
                if (store.activeBundle() == null) {
                    showError(FriendlyError.of("нет кредов"))
                    openImportPanel()
                    return
                }
                closeImportPanel()
                beginConnect()
            }
        }
    }

    private fun beginConnect() {
        // prepare returns null when consent is already held. Otherwise it returns the dialog
        // intent, whose result comes back through vpnPermission.
        val prep = VpnService.prepare(this)
        if (prep != null) vpnPermission.launch(prep) else startVpn()
    }

    private fun startVpn() {
        val intent = Intent(this, UmbraVpnService::class.java)
            .setAction(UmbraVpnService.ACTION_CONNECT)
        // The connect request goes to the service, and later state changes come back only through
        // the status broadcast.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun refreshProfiles() {
        val list = store.list()
        val activeId = store.activeId()
        // The list is rebuilt from scratch each time, so rows always match the store's current
        // contents.
        profilesList.removeAllViews()
        profilesEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE

        val inflater = LayoutInflater.from(this)
        list.forEach { p ->
            val row = inflater.inflate(R.layout.item_tv_profile, profilesList, false)
            val label = row.findViewById<TextView>(R.id.profileLabel)
            val server = row.findViewById<TextView>(R.id.profileServer)
            val delete = row.findViewById<TextView>(R.id.profileDelete)
            // With no stored active id, the first profile is shown as active. For a list [A, B]
            // with an empty activeId, A is highlighted.
            val isActive = p.id == activeId || (activeId.isBlank() && p.id == list.first().id)
            label.text = if (isActive) {
                "${p.label} · ${getString(R.string.active_badge)}"
            } else {
                p.label
            }
            server.text = p.bundle.server
            row.setBackgroundResource(
                if (isActive) R.drawable.bg_tv_profile_active else R.drawable.bg_tv_profile,
            )
            row.setOnClickListener { selectProfile(p) }
            delete.setOnClickListener { deleteProfile(p) }
            profilesList.addView(row)
        }

        // The summary line uses store.active() rather than the row flags, so it shows whatever the
        // store reports as active.
        val active = store.active()
        activeMeta.text = if (active != null) {
            "${active.label} · ${active.bundle.server}"
        } else {
            ""
        }
        updateConnectEnabled(list.isNotEmpty())
    }

    private fun selectProfile(p: Profile) {
        // Switching is refused in every up state, including connecting and disconnecting. A failed
        // setActive still falls through to a refresh, so the rows show the real state.
        if (isTunnelUp()) {
            showError(getString(R.string.err_switch_while_connected))
            return
        }
        runCatching { store.setActive(p.id) }
            .onFailure { showError(FriendlyError.of(it)) }
        refreshProfiles()
        toggleButton.requestFocus()
    }

    private fun deleteProfile(p: Profile) {
        // While the tunnel is up, only the active profile is protected; other profiles can still
        // be deleted.
        if (isTunnelUp() && store.active()?.id == p.id) {
            showError(getString(R.string.err_delete_active_connected))
            return
        }
        runCatching { store.delete(p.id) }
            .onFailure { showError(FriendlyError.of(it)) }
        refreshProfiles()
    }

    /**
     * Disconnecting counts as up, so imports and profile changes stay locked until the service
     * reports fully down.
     */
    private fun isTunnelUp(): Boolean = tunnelStatus == UmbraVpnService.STATUS_CONNECTED ||
        tunnelStatus == UmbraVpnService.STATUS_CONNECTING ||
        tunnelStatus == UmbraVpnService.STATUS_DISCONNECTING

    private fun updateConnectEnabled(hasProfiles: Boolean) {
        val disconnecting = tunnelStatus == UmbraVpnService.STATUS_DISCONNECTING
        val tunnelUp = isTunnelUp()
        // The toggle works when it can disconnect (tunnel up) or connect (profiles exist), but
        // never while disconnecting. With no profiles and status "error", it is disabled; with
        // profiles and "error", it is enabled.
        toggleButton.isEnabled = !disconnecting && (tunnelUp || hasProfiles)
        pasteButton.isEnabled = !tunnelUp
        findViewById<Button>(R.id.addButton).isEnabled = !tunnelUp
        findViewById<Button>(R.id.fileButton).isEnabled = !tunnelUp
        if (!tunnelUp) {
            toggleButton.setBackgroundResource(R.drawable.bg_tv_button_primary)
            toggleButton.setTextColor(ContextCompat.getColor(this, R.color.on_accent))
        } else {
            toggleButton.setBackgroundResource(R.drawable.bg_tv_button_ghost)
            toggleButton.setTextColor(ContextCompat.getColor(this, R.color.ink))
        }
    }

    private fun renderStatus(status: String, error: String) {
        val prev = tunnelStatus
        // prev keeps the old value, so "connected" can detect the first transition into that
        // state.
        tunnelStatus = status.ifBlank { UmbraVpnService.STATUS_DISCONNECTED }
        val hasProfiles = store.list().isNotEmpty()

        when (tunnelStatus) {
            UmbraVpnService.STATUS_CONNECTING -> {
                statusDot.setBackgroundResource(R.drawable.bg_dot_ok)
                statusTitle.setText(R.string.status_connecting)
                statusSub.setText(R.string.status_sub_connecting)
                toggleButton.setText(R.string.disconnect)
            }
            UmbraVpnService.STATUS_CONNECTED -> {
                statusDot.setBackgroundResource(R.drawable.bg_dot_ok)
                statusTitle.setText(R.string.status_connected)
                // The subtitle falls back from the profile label to the server, then to the ready
                // text.
                statusSub.text = store.active()?.label ?: store.active()?.bundle?.server
                    ?: getString(R.string.status_sub_ready)
                toggleButton.setText(R.string.disconnect)
                closeImportPanel(refocusDock = false)
                // On first transition to connected, focus the toggle and offer the battery prompt.
                if (prev != UmbraVpnService.STATUS_CONNECTED) {
                    toggleButton.requestFocus()
                    BatteryPrompt.maybeAsk(this, store)
                }
            }
            UmbraVpnService.STATUS_ERROR -> {
                statusDot.setBackgroundResource(R.drawable.bg_dot_bad)
                statusTitle.setText(R.string.status_error)
                statusSub.text = store.active()?.bundle?.server ?: getString(R.string.status_sub_ready)
                toggleButton.setText(R.string.connect)
            }
            UmbraVpnService.STATUS_DISCONNECTING -> {
                statusDot.setBackgroundResource(R.drawable.bg_dot_ok)
                statusTitle.setText(R.string.status_disconnecting)
                statusSub.setText(R.string.status_sub_ready)
                toggleButton.setText(R.string.disconnect)
            }
            else -> {
                statusDot.setBackgroundResource(R.drawable.bg_dot)
                statusTitle.setText(R.string.status_disconnected)
                statusSub.setText(
                    if (hasProfiles) R.string.status_sub_ready else R.string.status_sub_empty,
                )
                toggleButton.setText(R.string.connect)
            }
        }

        updateConnectEnabled(hasProfiles)
        // The drawer refreshes its tunnel-dependent controls on every status change.
        if (::settingsDrawer.isInitialized) {
            settingsDrawer.refreshTunnelSensitive()
        }

        // An error is shown for any state other than disconnected. A connected update with no
        // error clears the old message. A disconnected update leaves any existing message as it
        // is.
        val msg = FriendlyError.of(error)
        when {
            msg.isNotBlank() && tunnelStatus != UmbraVpnService.STATUS_DISCONNECTED -> showError(msg)
            tunnelStatus == UmbraVpnService.STATUS_CONNECTED -> showError("")
        }
    }

    private fun showError(msg: String) {
        // A blank message hides the error line entirely rather than leaving an empty gap.
        if (msg.isBlank()) {
            errorText.visibility = View.GONE
            errorText.text = ""
        } else {
            errorText.visibility = View.VISIBLE
            errorText.text = msg
        }
    }
}
