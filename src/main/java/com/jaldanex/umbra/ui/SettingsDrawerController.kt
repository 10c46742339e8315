/*
 * Drives the settings drawer that both screens include (include_settings_drawer or its TV twin,
 * whose content layouts share one set of ids): showing and hiding it over its scrim, the six
 * ClientSettings switches, the RU-direct bypass apps and sites, the system-settings buttons, the
 * about and device texts and the cabinet notifications list.
 */
package com.jaldanex.umbra.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.jaldanex.umbra.BuildConfig
import com.jaldanex.umbra.R
import com.jaldanex.umbra.data.ClientSettings
import com.jaldanex.umbra.data.ProfileStore
import com.jaldanex.umbra.notif.CabinetNotifClient
import com.jaldanex.umbra.notif.CabinetNotifItem
import com.jaldanex.umbra.vpn.OemHints
import com.jaldanex.umbra.vpn.RuDirectApps
import com.jaldanex.umbra.vpn.RuDirectSites
import com.jaldanex.umbra.vpn.UmbraVpnService

/**
 * Settings drawer of the phone and TV screens. Every change is written through [store] at once.
 * [onNotifsOpen] runs when the drawer opens and on the refresh button, [onNotifsOpened] once the
 * notifications are on screen, [onClose] when an open drawer closes.
 */
class SettingsDrawerController(
    private val activity: Activity,
    private val store: ProfileStore,
    private val showNotifsTab: Boolean = true,
    private val bigText: Boolean = false,
    private val onNotifsOpen: () -> Unit = {},
    private val onNotifsOpened: () -> Unit = {},
    private val onClose: () -> Unit = {},
) {
    // Every view is looked up once, when the controller is built, so it has to be built after the
    // activity's content holds the drawer include; a missing id throws here rather than on first
    // use.
    private val drawer: View = activity.findViewById(R.id.settingsDrawer)
    private val scrim: View = activity.findViewById(R.id.settingsScrim)
    private val ruDirectCheck: CheckBox = activity.findViewById(R.id.ruDirectCheck)
    private val splitPanel: View = activity.findViewById(R.id.ruDirectSplitPanel)
    private val appsList: LinearLayout = activity.findViewById(R.id.bypassAppsList)
    private val sitesList: LinearLayout = activity.findViewById(R.id.bypassSitesList)
    private val siteInput: EditText = activity.findViewById(R.id.bypassSiteInput)
    private val notifList: LinearLayout = activity.findViewById(R.id.notifList)
    private val notifEmpty: View = activity.findViewById(R.id.notifEmpty)
    private val notifMore: View = activity.findViewById(R.id.notifMore)

    /** Each check box with the setting it shows and the copy that stores a new value. */
    private val switches: List<Triple<CheckBox, (ClientSettings) -> Boolean, (ClientSettings, Boolean) -> ClientSettings>> =
        listOf(
            Triple(ruDirectCheck, { it.ruDirect }, { s, v -> s.copy(ruDirect = v) }),
            Triple(box(R.id.autoConnectCheck), { it.autoConnect }, { s, v -> s.copy(autoConnect = v) }),
            Triple(box(R.id.reconnectCheck), { it.reconnect }, { s, v -> s.copy(reconnect = v) }),
            Triple(box(R.id.checkUpdatesCheck), { it.checkUpdates }, { s, v -> s.copy(checkUpdates = v) }),
            Triple(box(R.id.notifyCabinetCheck), { it.notifyCabinet }, { s, v -> s.copy(notifyCabinet = v) }),
            Triple(box(R.id.diagOptInCheck), { it.diagOptIn }, { s, v -> s.copy(diagOptIn = v) }),
        )

    /** True while the tunnel is up: RU-direct and its lists take no changes then. */
    private var locked = false

    init {
        scrim.setOnClickListener { close() }
        activity.findViewById<Button>(R.id.closeSettingsButton).setOnClickListener { close() }
        // Only the RU-direct box goes through the tunnel lock; the other five are stored on every
        // click.
        for ((box, _, put) in switches) {
            box.setOnClickListener {
                // The click has already toggled the box; render() shows the stored value again when
                // an RU-direct change is refused.
                if (box !== ruDirectCheck || changeAllowed()) store.setSettings(put(store.settings(), box.isChecked))
                render()
            }
        }
        activity.findViewById<Button>(R.id.addBypassAppButton).setOnClickListener { if (changeAllowed()) pickApp() }
        activity.findViewById<Button>(R.id.addBypassSiteButton).setOnClickListener { addSite() }
        activity.findViewById<Button>(R.id.alwaysOnVpnButton).setOnClickListener {
            launch(Intent(Settings.ACTION_VPN_SETTINGS))
        }
        activity.findViewById<Button>(R.id.batteryButton).setOnClickListener {
            BatteryPrompt.openIgnoreBatteryOptimizations(activity)
        }
        activity.findViewById<Button>(R.id.cabinetSettingsButton).setOnClickListener {
            openUrl(activity.getString(R.string.cabinet_url))
        }
        // Refresh runs the same callback as opening the drawer, but not onNotifsOpened.
        activity.findViewById<Button>(R.id.refreshNotifsButton).setOnClickListener { onNotifsOpen() }
        // The cabinet's own page holds the full notification history.
        notifMore.setOnClickListener { openUrl(CabinetNotifClient.resolveHref("")) }
        activity.findViewById<TextView>(R.id.aboutText).text =
            activity.getString(R.string.settings_about_fmt, BuildConfig.VERSION_NAME)
        // The device's name, and on Samsung, whose battery manager stops background apps, the tip.
        val hints = activity.findViewById<LinearLayout>(R.id.deviceHints)
        hints.addView(row("${Build.MANUFACTURER} ${Build.MODEL}"))
        if (OemHints.isSamsungDevice()) hints.addView(row(activity.getString(R.string.settings_background_tip)))
        // Without the tab these views are hidden once here. showNotifs still builds rows but
        // leaves the empty and more views alone, so they stay hidden.
        if (!showNotifsTab) {
            listOf(R.id.notifScroll, R.id.refreshNotifsButton, R.id.notifEmpty, R.id.notifMore)
                .forEach { activity.findViewById<View>(it).visibility = View.GONE }
        }
        // The boxes show the stored values first, then the lock is read from the service's current
        // status.
        render()
        refreshTunnelSensitive()
    }

    // render() runs before showing, so settings stored since the last render appear. The fetch
    // callback runs before onNotifsOpened.
    fun open() {
        render()
        scrim.visibility = View.VISIBLE
        drawer.visibility = View.VISIBLE
        if (showNotifsTab) {
            onNotifsOpen()
            onNotifsOpened()
        }
    }

    // The scrim and the close button both land here, and the guard keeps onClose to one call per
    // open.
    fun close() {
        if (!isOpen()) return
        drawer.visibility = View.GONE
        scrim.visibility = View.GONE
        onClose()
    }

    fun isOpen(): Boolean = drawer.visibility == View.VISIBLE

    /** Lists the notifications as given, title over body; a tap opens the item's link. */
    fun showNotifs(items: List<CabinetNotifItem>) {
        // The list is rebuilt from scratch, in the given order.
        notifList.removeAllViews()
        for (item in items) {
            // Blank parts are dropped: a title "Update" with a blank body gives the single line
            // "Update".
            val text = listOf(item.title, item.body).filter { it.isNotBlank() }.joinToString("\n")
            notifList.addView(row(text).apply { setOnClickListener { openUrl(CabinetNotifClient.resolveHref(item.href)) } })
        }
        if (!showNotifsTab) return
        notifEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        notifMore.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Locks (dims) RU-direct and its lists while [UmbraVpnService.latestStatus] says the tunnel is up. */
    fun refreshTunnelSensitive() {
        // locked changes only here, so it holds the status as of the last call; render() does not
        // update it.
        locked = UmbraVpnService.latestStatus.get().first in TUNNEL_UP
        val alpha = if (locked) 0.5f else 1f
        ruDirectCheck.alpha = alpha
        splitPanel.alpha = alpha
    }

    private fun box(id: Int): CheckBox = activity.findViewById(id)

    // A refusal shows a toast and returns false. Callers then skip the change, and render() resets
    // the RU-direct box.
    private fun changeAllowed(): Boolean {
        if (locked) toast(R.string.err_ru_direct_while_connected)
        return !locked
    }

    // Every list is cleared and refilled from the stored settings. This keeps each remove button's
    // captured list equal to what was stored when it was drawn.
    private fun render() {
        val s = store.settings()
        for ((box, get, _) in switches) box.isChecked = get(s)
        splitPanel.visibility = if (s.ruDirect) View.VISIBLE else View.GONE
        appsList.removeAllViews()
        // Preset marketplace packages come first, tagged and without a remove button.
        RuDirectApps.marketplacePackages.forEach {
            appsList.addView(row("$it · ${activity.getString(R.string.ru_direct_apps_preset_tag)}"))
        }
        fillUserList(appsList, s.ruDirectBypassPackages, R.string.ru_direct_empty_apps) { c, l ->
            c.copy(ruDirectBypassPackages = l)
        }
        sitesList.removeAllViews()
        // The preset sites become one count row: a defaultSites of 40 entries gives one row
        // formatted with 40, not 40 rows.
        sitesList.addView(row(activity.getString(R.string.ru_direct_sites_preset_summary, RuDirectSites.defaultSites.size)))
        fillUserList(sitesList, s.ruDirectBypassSites, R.string.ru_direct_empty_sites) { c, l -> c.copy(ruDirectBypassSites = l) }
    }

    /** The user's entries, each with a remove button, or the empty text. */
    private fun fillUserList(
        list: LinearLayout,
        entries: List<String>,
        emptyRes: Int,
        put: (ClientSettings, List<String>) -> ClientSettings,
    ) {
        // An empty list gets one row of the empty text and no buttons.
        if (entries.isEmpty()) list.addView(row(activity.getString(emptyRes)))
        for (entry in entries) {
            val line = LinearLayout(activity)
            // Zero width with weight 1 lets the text take the space left beside the button.
            line.addView(row(entry), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            line.addView(Button(activity).apply {
                setText(R.string.ru_direct_apps_remove)
                // entries - entry drops the first match from the list captured when the row was
                // drawn. The save re-renders, so new buttons capture the new list.
                setOnClickListener { if (changeAllowed()) save { put(it, entries - entry) } }
            })
            list.addView(line)
        }
    }

    // The settings are read, changed and written through store at once, and the drawer redraws
    // from what was written.
    private fun save(change: (ClientSettings) -> ClientSettings) {
        store.setSettings(change(store.settings()))
        render()
    }

    /** Installed apps not yet bypassed, by label, ticked and added together; or one typed package name. */
    private fun pickApp() {
        val pm = activity.packageManager
        // Packages already bypassed, preset or the user's, and this app itself are left out of the
        // picker.
        val taken = RuDirectApps.mergedPackages(store.settings().ruDirectBypassPackages) + activity.packageName
        // Labels are sorted case-insensitively, so "beta" comes before "Gamma".
        val apps = pm.getInstalledApplications(0).filter { it.packageName !in taken }
            .map { it.loadLabel(pm).toString() to it.packageName }.sortedBy { it.first.lowercase() }
        // ticked follows the dialog's checks by index into apps and starts all false.
        val ticked = BooleanArray(apps.size)
        // OK calls addPackage once per ticked app, so each save sees the ones before it; the
        // neutral button switches to typing a package name.
        AlertDialog.Builder(activity)
            .setTitle(R.string.ru_direct_pick_apps_title)
            .setMultiChoiceItems(apps.map { "${it.first}\n${it.second}" }.toTypedArray(), ticked) { _, i, on ->
                ticked[i] = on
            }
            .setPositiveButton(R.string.ru_direct_ok) { _, _ ->
                apps.filterIndexed { i, _ -> ticked[i] }.forEach { addPackage(it.second) }
            }
            .setNeutralButton(R.string.ru_direct_apps_add_manual) { _, _ -> askPackage() }
            .setNegativeButton(R.string.ru_direct_cancel, null)
            .show()
    }

    private fun askPackage() {
        val input = EditText(activity)
        AlertDialog.Builder(activity)
            .setTitle(R.string.ru_direct_apps_add_manual)
            .setView(input)
            .setPositiveButton(R.string.ru_direct_ok) { _, _ -> addPackage(input.text.toString()) }
            .setNegativeButton(R.string.ru_direct_cancel, null)
            .show()
    }

    private fun addPackage(raw: String) {
        val pkg = raw.trim()
        // The trimmed name needs at least two dot-separated parts, each starting with a letter. "
        // com.example.app " passes, while "app" and "com.1app" get the toast.
        if (!PACKAGE_NAME.matches(pkg)) return toast(R.string.ru_direct_pkg_invalid)
        // A name already in the user list leaves the list as it was, so no duplicate is stored.
        save { if (pkg in it.ruDirectBypassPackages) it else it.copy(ruDirectBypassPackages = it.ruDirectBypassPackages + pkg) }
    }

    private fun addSite() {
        if (!changeAllowed()) return
        // A null from mergeUnique shows the error and keeps the typed text. On success the field
        // is cleared before saving.
        val next = RuDirectSites.mergeUnique(store.settings().ruDirectBypassSites, siteInput.text.toString())
            ?: return toast(R.string.ru_direct_site_invalid)
        siteInput.setText("")
        save { it.copy(ruDirectBypassSites = next) }
    }

    private fun row(text: String) = TextView(activity).apply {
        this.text = text
        textSize = if (bigText) 20f else 14f
    }

    // The system-settings buttons and every link go through here, so an intent that no activity
    // handles shows a toast instead of throwing.
    private fun launch(intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            toast(R.string.settings_open_system_fail)
        }
    }

    private fun openUrl(url: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    private fun toast(res: Int) = Toast.makeText(activity, res, Toast.LENGTH_SHORT).show()

    private companion object {
        // Connecting and disconnecting count as up, so the bypass setup stays fixed while a tunnel
        // is being built or torn down.
        val TUNNEL_UP = setOf(
            UmbraVpnService.STATUS_CONNECTING,
            UmbraVpnService.STATUS_CONNECTED,
            UmbraVpnService.STATUS_DISCONNECTING,
        )
        val PACKAGE_NAME = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")
    }
}
