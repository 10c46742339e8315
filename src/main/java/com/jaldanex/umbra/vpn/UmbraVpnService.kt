/*
 * Runs the device VPN. It parses or loads a connection bundle, starts itself in the foreground,
 * watches non-VPN networks, and keeps an UmbraSession moving IP packets between a TUN descriptor
 * and the remote peer. Each connect() launches one coroutine per generation, and that loop dials,
 * establishes the TUN once, pumps until the session ends, then redials with doubling backoff while
 * reusing the same TUN. The generation counter is guarded together with session and tun by
 * connectLock, so disconnect, onDestroy and newer connects can retire older loops without those
 * loops tearing down newer state. The network watcher picks a preferred underlying network under
 * netLock and pokes the live session by closing it; pokes are rate-limited, suppressed during
 * connect windows, and bump netGeneration so the loop redials at once. Status goes out as
 * package-scoped broadcasts and is mirrored in the static latestStatus and connectedAtMs for
 * screens that attach later.
 */
package com.jaldanex.umbra.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.system.OsConstants
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.jaldanex.umbra.R
import com.jaldanex.umbra.data.ProfileStore
import com.jaldanex.umbra.diag.DiagReporter
import com.jaldanex.umbra.protocol.Bundle
import com.jaldanex.umbra.protocol.UmbraSession
import com.jaldanex.umbra.ui.FriendlyError
import com.jaldanex.umbra.ui.MainActivity
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Android [VpnService]: turns Umbra creds into a TUN interface
 * and pumps IP packets to/from the Umbra protocol session.
 */
class UmbraVpnService : VpnService() {

    /**
     * All service coroutines run here on the IO dispatcher. The SupervisorJob keeps one failed
     * child from cancelling the others, and the handler only logs uncaught failures; onDestroy
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO +
        CoroutineExceptionHandler { _, t ->
            Log.e(TAG, "scope coroutine failed", t)
        })

    /**
     * Guards generation changes together with the session, tun and sessionJob fields, so a
     * generation check and the write of state that depends on it happen as one step.
     */
    private val connectLock = Object()
    /** Serializes writes to the TUN [FileOutputStream]. */
    internal val tunOutLock = Object()
    /**
     * Bumped by every connect(), disconnect() and onDestroy(). Each connect loop captures its
     * value as gen and stops as soon as the two differ, so a stale loop never installs a session
     * or TUN and never cleans up state owned by a newer generation.
     */
    internal val generation = AtomicInteger(0)
    /** Bumped when the underlying network changes so reconnect backoff can wake immediately. */
    internal val netGeneration = AtomicInteger(0)
    /**
     * The established TUN descriptor. It is set only in establishTun while the generation is
     * current and cleared by cleanupSessionOnly.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * The currently installed session; performPoke reads it to close it when the underlying
     * network changes.
     */
    private var session: UmbraSession? = null
    private var sessionJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Guards aliveNetworks, aliveCandidates, preferredNetId and lastPokedNetId, so the preferred
     * id and the maps it indexes are always read and changed together.
     */
    private val netLock = Any()
    /**
     * Keyed by Network.toString(), the same id used in aliveCandidates and preferredNetId.
     */
    private val aliveNetworks = ConcurrentHashMap<String, Network>()
    private val aliveCandidates = ConcurrentHashMap<String, UnderlyingNetPrefer.Candidate>()
    private var preferredNetId: String? = null
    /** Id последней реально применённой underlying-сети — чтобы не спамить poke на одном и том же. */
    private var lastPokedNetId: String? = null
    /**
     * Non-null only while a callback is registered; registerNetWatch uses it to turn a second
     * registration into a no-op.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Holds at most one pending deferred poke; scheduling a new one cancels the old one.
     */
    private var deferredPokeJob: Job? = null
    /**
     * Elapsed-realtime of the last performed poke. A value of 0 means none since the watch was
     * registered, and then recomputePreferred does not schedule a deferred poke.
     */
    private var lastNetPokeElapsedMs = 0L
    /**
     * Elapsed-realtime before which network changes do not poke the session: 4 s after
     * registration and 3 s after each successful connect.
     */
    private var suppressNetPokeUntilElapsed = 0L
    /** false во время connect() / ожидания сети — не рушим сессию микро-потерями onLost/Losing. */
    private val allowNetPoke = AtomicBoolean(false)
    /**
     * Set by disconnect with compare-and-set and cleared only in finishDisconnect. While it is
     * set, beginConnect and deferred pokes are ignored.
     */
    private val disconnectBusy = AtomicBoolean(false)

    /**
     * Dispatches start requests by action: a disconnect, a connect with bundle text from the
     * intent, or a system start that connects with the stored active bundle.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        return when (action) {
            ACTION_DISCONNECT -> {
                disconnect("")
                // START_NOT_STICKY keeps the system from restarting the service after a user
                // disconnect.
                START_NOT_STICKY
            }
            ACTION_CONNECT -> {
                // On success beginConnect returns START_REDELIVER_INTENT, so a killed service is
                // restarted with the same intent and credentials. Bad or missing credentials
                // return START_NOT_STICKY.
                beginConnect(intent?.getStringExtra(EXTRA_CREDS))
            }
            // Системный запуск (Always-on VPN): action android.net.VpnService или без intent —
            // берём активный бандл из store.
            null, SERVICE_INTERFACE -> {
                Log.i(TAG, "system/Always-on start action=$action")
                // Null credentials make beginConnect fall back to ProfileStore.activeBundle().
                beginConnect(null)
            }
            else -> {
                Log.w(TAG, "ignored start action=$action")
                // Unknown actions are only logged, and any running connection is left as it is.
                START_STICKY
            }
        }
    }

    /**
     * @param rawCreds непустой ConnectBundle или null —
     *   тогда берём [ProfileStore.activeBundle].
     */
    private fun beginConnect(rawCreds: String?): Int {
        // A connect that arrives while a disconnect is in progress is dropped, so it cannot race
        // the teardown and restart the tunnel that disconnect is closing.
        if (disconnectBusy.get() || latestStatus.get().first == STATUS_DISCONNECTING) {
            Log.i(TAG, "beginConnect ignored: disconnecting")
            return START_STICKY
        }
        Log.i(
            TAG, "beginConnect " +
                "samsung=${OemHints.isSamsungDevice()} brand=${Build.BRAND} " +
                "manufacturer=${Build.MANUFACTURER}",
        )
        val store = ProfileStore(this)
        val bundle = if (!rawCreds.isNullOrBlank()) {
            // A parseAuto failure reports a diagnostic and an error status. The return inside
            // onFailure leaves beginConnect itself because the lambda is inline, so nothing below
            // runs for bad input. A successful parse is saved to the store with upsert before
            // connecting.
            runCatching { Bundle.parseAuto(rawCreds) }
                .onFailure { t ->
                    DiagReporter.emit(this, store, mode = "error",
                        reason = DiagReporter.classify(t.message))
                    broadcast(STATUS_ERROR, FriendlyError.of(t))
                    stopSelf()
                    return START_NOT_STICKY
                }
                .getOrThrow().also { store.upsert(it) }
        } else {
            // If the intent has no credentials and the store has no active bundle, the service
            // sends an error status and stops.
            store.activeBundle() ?: run {
                DiagReporter.emit(this, store, mode = "error", reason = "bad_config")
                broadcast(STATUS_ERROR, FriendlyError.of("нет кредов"))
                stopSelf(); return START_NOT_STICKY
            }
        }
        // Foreground status, network watching and the wake lock are set up before connect(), so
        // preferred-network state is already filling in while the first dial runs.
        startForegroundVpn()
        registerNetWatch()
        acquireWakeLock()
        connect(bundle)
        return START_REDELIVER_INTENT
    }

    /**
     * On API 34+ the foreground type is looked up by reflection on ServiceInfo, and the
     * special-use type is passed when that field is missing. Older versions use the untyped
     * startForeground. This runs again after each successful (re)connect.
     */
    private fun startForegroundVpn() {
        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= 34) {
            // FOREGROUND_SERVICE_TYPE_VPN ищем рефлексией; если его нет — special use.
            val type = runCatching {
                ServiceInfo::class.java
                    .getField("FOREGROUND_SERVICE_TYPE_VPN")
                    .getInt(null)
            }.getOrDefault(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /** Удержание CPU, пока VPN активен. */
    private fun acquireWakeLock() {
        try {
            if (wakeLock == null) {
                val pm = getSystemService(PowerManager::class.java) ?: return
                // The lock is not reference-counted, so one release frees it however many times
                // acquire ran; the isHeld check skips redundant acquires. Failures are only
                // logged.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "umbra:vpn").apply {
                    setReferenceCounted(false)
                }
            }
            wakeLock?.takeIf { !it.isHeld }?.acquire()
        } catch (t: Throwable) {
            Log.w(TAG, "wakeLock acquire: ${t.message}")
        }
    }

    private fun releaseWakeLock() {
        try {
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (t: Throwable) {
            Log.w(TAG, "wakeLock release: ${t.message}")
        }
    }

    /**
     * Keeps the same [VpnService.Builder.establish] ParcelFileDescriptor (same TUN,
     * same IP/routes) while the Umbra protocol session is rebuilt after a
     * transport drop — user does not need to flip VPN off/on in system settings.
     */
    private fun connect(bundle: Bundle) {
        // Пока сессия не дошла до connected — окно «коннект/реконнект», не шумим в onLost.
        allowNetPoke.set(false)
        // Under connectLock the previous loop is cancelled, its session and TUN are closed, and
        // the generation is bumped; the returned value becomes this loop's gen. Doing this under
        // the lock means no other thread sees the old session paired with the new generation.
        val gen = synchronized(connectLock) {
            sessionJob?.cancel()
            sessionJob = null
            cleanupSessionOnly()
            generation.incrementAndGet()
        }
        // Runs one loop per generation. Each pass dials a new UmbraSession; the first pass also
        // establishes the TUN, and later passes reuse fd and only protect the new socket. After
        // the session ends, the loop either stops or waits out the backoff and redials.
        sessionJob = scope.launch {
            // Snapshot of netGeneration. When it moves, the network has changed, and backoff
            // restarts from RECONNECT_INITIAL_MS.
            var lastNetGen = netGeneration.get()
            // Backoff doubles after each failed or dropped pass and is capped at 30 s: 1000, 2000,
            // 4000, 8000, 16000, then 30000 instead of 32000. A successful connect or a network
            // change resets it to 1000.
            var backoff = RECONNECT_INITIAL_MS
            var fd: ParcelFileDescriptor? = null
            try {
                while (true) {
                    if (gen != generation.get()) return@launch
                    try {
                        val ng = netGeneration.get()
                        if (ng != lastNetGen) {
                            lastNetGen = ng
                            backoff = RECONNECT_INITIAL_MS
                        }
                        // The first pass sends an empty message; every pass after the TUN exists
                        // reports a reconnect.
                        broadcast(STATUS_CONNECTING, if (fd == null) "" else "Связь оборвалась, переподключение…")
                        allowNetPoke.set(false)
                        // On a redial the loop waits up to NET_WAIT_BEFORE_REDIAL_MS for a
                        // preferred network. After a timeout it dials anyway with whatever
                        // preferredNetwork() returns, which may be null.
                        if (fd != null) {
                            broadcast(STATUS_CONNECTING, "Ждём сеть…")
                            val netOk = waitForPreferredNetwork(gen, NET_WAIT_BEFORE_REDIAL_MS)
                            if (gen != generation.get()) return@launch
                            if (!netOk) {
                                Log.i(TAG, "redial after net wait timeout; protect-only (no preferred)")
                            }
                        }
                        val preferred = preferredNetwork()
                        val session = UmbraSession(bundle, this@UmbraVpnService, preferred).also { it.connect() }
                        // The generation may have moved during the blocking connect(). In that
                        // case the fresh session is closed and the loop exits without touching
                        // shared state.
                        if (gen != generation.get()) {
                            session.close()
                            return@launch
                        }
                        // Builder.establish() один раз — TUN переживает реконнект.
                        if (fd == null) {
                            val newFd = try { establishTun(bundle, session, gen) } catch (t: Throwable) { session.close(); throw t }
                            // Null means establishTun found the generation stale and has already
                            // closed its TUN.
                            if (newFd == null) {
                                session.close()
                                return@launch
                            }
                            fd = newFd
                        } else if (!session.protectTunnelSocket()) {
                            session.close()
                            throw IllegalStateException("VpnService.protect() failed on reconnect — tunnel would loop")
                        }
                        // Installs the session only if the generation is still current. Otherwise
                        // a concurrent disconnect has already run cleanup and would never close
                        // this session, so it is closed here.
                        val sessionInstalled = synchronized(connectLock) {
                            if (gen != generation.get()) { false } else { this@UmbraVpnService.session = session; true }
                        }
                        if (!sessionInstalled) {
                            session.close()
                            return@launch
                        }
                        // connectedAtMs is set before the CONNECTED broadcast so that the
                        // broadcast carries the new start time.
                        connectedAtMs.set(System.currentTimeMillis())
                        broadcast(STATUS_CONNECTED, "")
                        DiagReporter.emit(this@UmbraVpnService, ProfileStore(this@UmbraVpnService), mode = "connect", bundle = bundle)
                        startForegroundVpn()
                        acquireWakeLock()
                        backoff = RECONNECT_INITIAL_MS
                        // Network changes within 3 s of connecting do not poke the session.
                        // allowNetPoke opens pokes only after the session is installed.
                        suppressNetPokeUntilElapsed = SystemClock.elapsedRealtime() + 3_000L
                        allowNetPoke.set(true)
                        // Network changes seen during the dial are absorbed here, so they do not
                        // cut the first backoff wait short.
                        lastNetGen = netGeneration.get()

                        // Blocks until the TUN read hits end of stream (true) or the pump stops in
                        // some other way (false). A session error is rethrown from here into the
                        // catch below.
                        val sessionEnded = pumpUntilSessionEnds(fd, session, gen)
                        // Закрываем завершившуюся сессию.
                        try { session.close() } catch (_: Throwable) {}
                        // Clears the field only if it still holds this session, so a session
                        // installed elsewhere is left alone.
                        synchronized(connectLock) { if (this@UmbraVpnService.session === session) this@UmbraVpnService.session = null }
                        if (gen != generation.get()) return@launch
                        // False means the pump stopped without a TUN end of stream under the
                        // current generation, and the loop exits instead of redialling.
                        if (!sessionEnded) return@launch
                        val sec = sessionSecSince(connectedAtMs.get())
                        DiagReporter.emit(this@UmbraVpnService, ProfileStore(this@UmbraVpnService), mode = "error",
                            reason = "transport_drop", sessionSec = sec, bundle = bundle)
                        // When the store's reconnect() returns false, the drop is final: the
                        // service sends an error status, runs full cleanup if still current, and
                        // stops.
                        if (!ProfileStore(this@UmbraVpnService).reconnect()) {
                            connectedAtMs.set(0L)
                            broadcast(STATUS_ERROR, "Связь оборвалась.")
                            synchronized(connectLock) { if (gen == generation.get()) cleanup() }
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                            return@launch
                        }
                        Log.w(TAG, "session ended; reconnecting in ${backoff}ms")
                        broadcast(STATUS_CONNECTING, "Связь оборвалась, переподключение…")
                        // The wait returns true early as soon as netGeneration moves, and returns
                        // false once the generation changes.
                        val waited = delayInterruptible(backoff, gen) { netGeneration.get() != lastNetGen }
                        // A network change during the wait restarts the pass at once with the
                        // initial backoff instead of waiting out the rest.
                        if (netGeneration.get() != lastNetGen) {
                            lastNetGen = netGeneration.get()
                            backoff = RECONNECT_INITIAL_MS
                            continue
                        }
                        if (!waited) return@launch
                        backoff = nextBackoff(backoff)
                    } catch (t: Throwable) {
                        // Cancellation by sessionJob.cancel() or scope.cancel() ends the loop
                        // quietly, and the finally block decides whether to clean up.
                        if (t is CancellationException) return@launch
                        if (gen != generation.get()) return@launch
                        Log.w(TAG, "session/connect: ${t.message}")
                        // Here session is the service field, because the pass-local session is out
                        // of scope. Closing and clearing it leaves nothing installed.
                        try { session?.close() } catch (_: Throwable) {}
                        synchronized(connectLock) { session = null }
                        val canRetry = ProfileStore(this@UmbraVpnService).reconnect()
                        val hadTun = fd != null
                        val errMsg = t.message ?: t.javaClass.simpleName
                        val reason = DiagReporter.classify(errMsg)
                        DiagReporter.emit(this@UmbraVpnService, ProfileStore(this@UmbraVpnService),
                            mode = "error", reason = reason,
                            sessionSec = sessionSecSince(connectedAtMs.get()), bundle = bundle)
                        // A failure ends the connection unless the error is retryable, a TUN
                        // already exists and reconnect() allows it. So any failure before the
                        // first TUN, such as a rejected first dial, is reported as an error rather
                        // than retried.
                        if (!isRetryable(t, hadTun) || !hadTun || !canRetry) {
                            connectedAtMs.set(0L)
                            broadcast(STATUS_ERROR, FriendlyError.of(t))
                            synchronized(connectLock) { if (gen == generation.get()) cleanup() }
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                            return@launch
                        }
                        broadcast(STATUS_CONNECTING, "Связь оборвалась, переподключение…")
                        val waited = delayInterruptible(backoff, gen) { netGeneration.get() != lastNetGen }
                        if (netGeneration.get() != lastNetGen) {
                            lastNetGen = netGeneration.get()
                            backoff = RECONNECT_INITIAL_MS
                            continue
                        }
                        if (!waited) return@launch
                        backoff = nextBackoff(backoff)
                    }
                }
            } finally {
                // Любой выход текущего поколения сносит TUN, сессию и наблюдение за сетью.
                if (gen == generation.get()) {
                    // Only the current generation cleans up, so a loop retired by a newer connect
                    // or disconnect leaves the newer TUN, session and network watch intact. The
                    // re-check inside the lock covers a generation change between the two checks.
                    connectedAtMs.set(0L)
                    synchronized(connectLock) { if (gen == generation.get()) cleanup() }
                }
            }
        }
    }

    /**
     * Sleeps in 250 ms steps so a generation change or wakeUp is noticed within one step; for ms =
     * 1000 it checks up to four times. True means the full wait passed with the generation intact
     * or wakeUp fired; false means the generation changed.
     */
    private suspend fun delayInterruptible(ms: Long, gen: Int, wakeUp: () -> Boolean): Boolean {
        var left = ms
        val step = 250L
        while (left > 0) {
            if (gen != generation.get()) return false
            if (wakeUp()) return true
            val d = minOf(step, left)
            delay(d)
            left -= d
        }
        return gen == generation.get()
    }

    /**
     * Ждёт, пока появится предпочтительная underlying-сеть (не дольше [timeoutMs]).
     * true — сеть есть; false — таймаут без сети или поколение сменилось.
     */
    private suspend fun waitForPreferredNetwork(gen: Int, timeoutMs: Long): Boolean {
        // Polls every 250 ms, about 48 checks for 12000 ms. When time runs out, the result is
        // whether a preferred network appeared at that last check.
        val startNetGen = netGeneration.get()
        var left = timeoutMs
        do {
            if (left <= 0L) return preferredNetwork() != null
            if (gen != generation.get()) return false
            if (preferredNetwork() != null) return true
            if (netGeneration.get() != startNetGen && preferredNetwork() != null) return true
            delay(250)
            left -= 250
        } while (preferredNetwork() == null)
        return true
    }

    /**
     * Resets all network state and opens a 4 s suppression window before registering. The burst of
     * onAvailable and onCapabilitiesChanged calls after registration then fills the maps without
     * poking the session. Skipped when already registered or when ConnectivityManager is
     * unavailable.
     */
    private fun registerNetWatch() {
        if (netCallback != null) return
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // Следим за не-VPN сетями с интернетом, чтобы выбирать underlying-сеть для сессии.
        cancelDeferredPoke()
        suppressNetPokeUntilElapsed = SystemClock.elapsedRealtime() + 4_000L
        allowNetPoke.set(false)
        lastNetPokeElapsedMs = 0L
        synchronized(netLock) {
            aliveNetworks.clear(); aliveCandidates.clear(); preferredNetId = null; lastPokedNetId = null
        }
        // Only non-VPN networks with internet are watched, so the tunnel's own network never
        // becomes a candidate.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = upsertAlive(cm, network)
            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) = upsertAlive(cm, network, networkCapabilities)
            // onLosing keeps the network in the maps and only re-runs the choice.
            override fun onLosing(network: Network, maxMsToLive: Int) {
                Log.i(
                    TAG,
                    "onLosing id=$network maxMs=$maxMsToLive " +
                        "samsung=${OemHints.isSamsungDevice()} brand=${Build.BRAND}",
                )
                recomputePreferred()
            }
            // onLost removes the network from both maps before re-running the choice, so it can no
            // longer be preferred.
            override fun onLost(network: Network) {
                val id = network.toString()
                synchronized(netLock) {
                    aliveNetworks.remove(id)
                    aliveCandidates.remove(id)
                }
                recomputePreferred()
            }
        }
        // On failure netCallback stays null, the maps stay empty, and preferredNetwork() returns
        // null.
        runCatching { cm.registerNetworkCallback(request, cb) }
            .onSuccess { netCallback = cb }
            .onFailure { Log.w(TAG, "registerNetworkCallback(NOT_VPN): ${it.message}") }
    }

    /**
     * Cancels any deferred poke, closes pokes and clears the network maps before unregistering, so
     * a callback that arrives during teardown finds no preferred network.
     */
    private fun unregisterNetWatch() {
        cancelDeferredPoke()
        val cb = netCallback ?: return
        netCallback = null
        allowNetPoke.set(false)
        synchronized(netLock) {
            aliveNetworks.clear(); aliveCandidates.clear(); preferredNetId = null; lastPokedNetId = null
        }
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        runCatching { cm.unregisterNetworkCallback(cb) }
    }

    /**
     * Capabilities come from the callback or are fetched here. An unavailable result, a VPN
     * transport or a missing internet capability leaves the maps unchanged.
     */
    private fun upsertAlive(cm: ConnectivityManager, network: Network, capsArg: NetworkCapabilities? = null) {
        val caps = capsArg ?: runCatching { cm.getNetworkCapabilities(network) }.getOrNull() ?: return
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return
        val id = network.toString()
        val cand = UnderlyingNetPrefer.Candidate(
            id,
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
        )
        synchronized(netLock) {
            aliveNetworks[id] = network
            aliveCandidates[id] = cand
        }
        recomputePreferred()
    }

    /** Текущая предпочтительная underlying-сеть или null. */
    private fun preferredNetwork(): Network? = synchronized(netLock) {
        // Returns null when no id is preferred or when the preferred id is no longer in
        // aliveNetworks.
        preferredNetId?.let(aliveNetworks::get)
    }

    /**
     * Under netLock it picks the preferred id, decides whether to poke, and copies the needed
     * values into a PrefSnap. setUnderlyingNetworks and the poke itself run after the lock is
     * released.
     */
    private fun recomputePreferred() {
        val now = SystemClock.elapsedRealtime()
        var deferWaitMs = 0L
        val snap = synchronized(netLock) {
            val nextId = UnderlyingNetPrefer.pickPreferredId(aliveCandidates.values)
            val prevId = preferredNetId
            val inWindow = now < suppressNetPokeUntilElapsed
            // shouldPoke receives whether pokes are open, whether the suppression window is still
            // running, and the old and new ids.
            val needPoke = UnderlyingNetPrefer.shouldPoke(allowNetPoke.get(), inWindow, prevId, nextId)
            // When pokeAllowedByInterval refuses a needed poke, it is deferred for the rest of the
            // interval. Example: last poke at 10000 ms, now 11200 ms, interval 2000 ms gives
            // deferWaitMs = 10000 + 2000 − 11200 = 800. With no poke recorded yet, nothing is
            // scheduled.
            val doPoke = if (needPoke && !UnderlyingNetPrefer.pokeAllowedByInterval(
                    now, lastNetPokeElapsedMs, NET_POKE_MIN_INTERVAL_MS)
            ) {
                deferWaitMs = if (lastNetPokeElapsedMs <= 0L) 0L
                    else (lastNetPokeElapsedMs + NET_POKE_MIN_INTERVAL_MS - now).coerceAtLeast(1L)
                false
            } else needPoke
            // The preferred id changes even when the poke is deferred or skipped; runDeferredPoke
            // later compares it with lastPokedNetId.
            preferredNetId = nextId
            val netNext = nextId?.let(aliveNetworks::get)
            val candNext = nextId?.let(aliveCandidates::get)
            PrefSnap(prevId, nextId, netNext, doPoke, candNext)
        }
        // Привязываем VPN к выбранной underlying-сети (null — сеть по умолчанию).
        runCatching {
            // With a network, the VPN reports that network as its underlying one; with null,
            // Android uses the system default network. Exceptions are swallowed.
            if (snap.nextNet != null) setUnderlyingNetworks(arrayOf(snap.nextNet))
            else setUnderlyingNetworks(null)
        }
        if (snap.doPoke) {
            cancelDeferredPoke()
            performPoke(snap.prevId, snap.nextId, snap.nextCand)
        } else if (deferWaitMs > 0L) {
            scheduleDeferredPoke(deferWaitMs)
        }
    }

    /**
     * Records the time and id, then bumps netGeneration, which wakes the connect loop's backoff
     * wait and resets its backoff. It also closes the live session so the loop redials over the
     * new preferred network; the TUN itself is not closed.
     */
    private fun performPoke(prevId: String?, nextId: String?, nextCand: UnderlyingNetPrefer.Candidate?) {
        synchronized(netLock) {
            lastNetPokeElapsedMs = SystemClock.elapsedRealtime()
            lastPokedNetId = nextId
        }
        netGeneration.incrementAndGet()
        try { session?.close() } catch (_: Throwable) {}
        Log.i(
            TAG,
            "underlying network changed $prevId → $nextId; session poked " +
                "samsung=${OemHints.isSamsungDevice()} brand=${Build.BRAND} " +
                "wifi=${nextCand?.wifi} cell=${nextCand?.cellular} " +
                "validated=${nextCand?.validated}",
        )
    }

    private fun cancelDeferredPoke() {
        deferredPokeJob?.cancel()
        deferredPokeJob = null
    }

    /**
     * Replaces any pending deferred poke with one that runs after delayMs.
     */
    private fun scheduleDeferredPoke(delayMs: Long) {
        cancelDeferredPoke()
        deferredPokeJob = scope.launch {
            delay(delayMs)
            runDeferredPoke()
        }
    }

    /**
     * Re-checks everything at run time, since network state may have changed during the delay. It
     * compares preferredNetId with lastPokedNetId, not with the id from scheduling time, so it
     * pokes only if the current choice differs from the last network actually poked. Inside the
     * suppression window or the minimum interval, it reschedules itself for the remaining time.
     */
    internal fun runDeferredPoke() {
        if (disconnectBusy.get()) return
        val now = SystemClock.elapsedRealtime()
        var waitMs = 0L
        var snap: PrefSnap? = null
        synchronized(netLock) {
            // This return inside synchronized leaves runDeferredPoke, so closed pokes drop the
            // deferred poke without rescheduling it.
            if (!allowNetPoke.get()) return
            if (now < suppressNetPokeUntilElapsed) {
                waitMs = (suppressNetPokeUntilElapsed - now).coerceAtLeast(1L)
            } else {
                val nextId = preferredNetId
                val prevId = lastPokedNetId
                if (!UnderlyingNetPrefer.shouldPoke(true, false, prevId, nextId)) return
                if (!UnderlyingNetPrefer.pokeAllowedByInterval(now, lastNetPokeElapsedMs, NET_POKE_MIN_INTERVAL_MS)) {
                    waitMs = (lastNetPokeElapsedMs + NET_POKE_MIN_INTERVAL_MS - now).coerceAtLeast(1L)
                } else {
                    val cand = nextId?.let(aliveCandidates::get)
                    val net = nextId?.let(aliveNetworks::get)
                    snap = PrefSnap(prevId, nextId, net, true, cand)
                }
            }
        }
        if (waitMs > 0L) {
            scheduleDeferredPoke(waitMs)
            return
        }
        snap?.let { s -> if (s.doPoke) performPoke(s.prevId, s.nextId, s.nextCand) }
    }

    /**
     * Builds the TUN from the session's hello, falling back to bundle values. It publishes the TUN
     * in tun only if gen is still current, then protects the session socket. Returns null for a
     * stale generation and throws when establish() yields null or protection fails.
     */
    private fun establishTun(bundle: Bundle, s: UmbraSession, gen: Int): ParcelFileDescriptor? {
        val hello = checkNotNull(s.hello)
        // configure TUN from hello (or fall back to bundle)
        val tunAddr = (hello.assignedIp.ifBlank { null } ?: bundle.address)
        val tunIp = tunAddr.substringBefore('/')
        val tunPrefix = tunAddr.substringAfter('/', "32").toIntOrNull() ?: 32
        // The hello's DNS list wins when it is non-empty; the bundle's list is the fallback.
        val dnsList = if (hello.dns.isNotEmpty()) hello.dns else bundle.dns
        val settings = ProfileStore(this).settings()
        val ruDirect = settings.ruDirect

        val builder = Builder()
            .setSession("Umbra by Example")
            .setMtu(1280)
            .setBlocking(true)
            .addAddress(tunIp, tunPrefix)
            .addRoute("0.0.0.0", 0)
            .apply {
                dnsList.forEach {
                    // Skip an unparseable server rather than failing the whole
                    // Builder.establish().
                    runCatching { addDnsServer(it) }
                }
            }
        // На Samsung дополнительно заводим IPv4 DNS-серверы в туннель маршрутами /32.
        if (OemHints.isSamsungDevice()) {
            var applied = 0
            for (dns in dnsList) {
                val ip = dns.trim().substringBefore('/')
                if (ip.isEmpty() || ':' in ip) continue
                runCatching {
                    builder.addRoute(ip, 32)
                    applied++
                }
            }
            Log.i(
                TAG,
                "Samsung DNS /32 routes applied: $applied (brand=${Build.BRAND} " +
                    "manufacturer=${Build.MANUFACTURER})",
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.allowFamily(OsConstants.AF_INET)
        }
        // РФ напрямую: выбранные приложения идут мимо туннеля.
        if (ruDirect) {
            // Listed apps go straight to the network outside the tunnel; RuDirectApps merges the
            // user's bypass packages into the list.
            RuDirectApps.apply(builder, RuDirectApps.mergedPackages(settings.ruDirectBypassPackages))
        }
        // excludeRoute and setMetered are only called on API 33+. Below that, address and site
        // exclusions are not applied and only the app list takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runCatching { builder.setMetered(false) }
            // РФ напрямую: исключаем из TUN seed-адреса и подсети обхода.
            if (ruDirect) {
                // Only IPv4 seed addresses are excluded, each as a single /32. A prefix the
                // builder rejects is skipped without failing the build.
                for (addr in RuDirect.resolveSeedIpv4()) {
                    if (addr is Inet4Address) {
                        runCatching { builder.excludeRoute(IpPrefix(addr, 32)) }
                    }
                }
                for (p in RuDirectSites.resolveToPrefixes(RuDirect.seedExcludeCidrs)) {
                    runCatching { builder.excludeRoute(p) }
                }
                for (p in RuDirectSites.resolveToPrefixes(settings.ruDirectBypassSites)) {
                    runCatching { builder.excludeRoute(p) }
                }
            }
        }
        val newTun = builder.establish()
            ?: throw IllegalStateException("VPN permission not granted / establish() returned null")
        // Publish TUN only if this connect() generation is still current.
        val published = synchronized(connectLock) {
            // A disconnect or newer connect may have run while the builder was working. In that
            // case the new TUN is closed here and null is returned, instead of publishing it.
            if (gen != generation.get()) {
                runCatching { newTun.close() }
                false
            } else {
                tun = newTun
                true
            }
        }
        if (!published) return null

        // If the session socket isn't protected, its traffic is captured by the TUN
        // we just installed → loop, so tear down cleanly.
        if (!s.protectTunnelSocket()) {
            runCatching { newTun.close() }
            // The field is cleared only if it still holds this TUN.
            synchronized(connectLock) { if (tun === newTun) tun = null }
            throw IllegalStateException("VpnService.protect() failed after establish — tunnel would loop")
        }
        return newTun
    }

    /**
     * Runs the pump of PumpUntilSessionEnds.kt (TUN to session, keepalives, session to TUN) in its
     * own scope. Returns true only when the session ended while gen was current. A failure in
     * either direction is rethrown by coroutineScope.
     */
    private suspend fun pumpUntilSessionEnds(fd: ParcelFileDescriptor, session: UmbraSession, gen: Int): Boolean {
        val sessionEnded = Ref.BooleanRef()
        coroutineScope {
            pumpUntilSessionEnds(gen, this@UmbraVpnService, session, sessionEnded,
                FileInputStream(fd.fileDescriptor), FileOutputStream(fd.fileDescriptor))
        }
        return sessionEnded.element && gen == generation.get()
    }

    /** Сообщает UI об отключении, снимает флаг занятости и останавливает сервис. */
    internal fun finishDisconnect(reason: String) {
        broadcast(STATUS_DISCONNECTED, reason)
        // The busy flag is cleared after the DISCONNECTED status is stored, so a connect that
        // arrives afterwards passes both checks in beginConnect.
        disconnectBusy.set(false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * The generation bump under connectLock retires the connect loop before cleanup runs, so the
     * loop's finally block skips its own cleanup.
     */
    private fun disconnect(reason: String) {
        // Повторный вызов во время отключения игнорируем.
        if (!disconnectBusy.compareAndSet(false, true)) {
            Log.i(TAG, "disconnect ignored: already busy")
            return
        }
        cancelDeferredPoke()
        allowNetPoke.set(false)
        broadcast(STATUS_DISCONNECTING, "")
        // Сторож: если отключение зависнет, всё равно завершаем его по таймауту.
        val watchdog = AtomicBoolean(false)
        // Whichever of the watchdog and the normal path wins the compare-and-set on watchdog calls
        // finishDisconnect; the other does nothing, so it runs exactly once. If the steps below
        // take longer than 8 s, the UI is released anyway.
        val killUi = scope.launch {
            delay(DISCONNECT_TIMEOUT_MS)
            if (!watchdog.compareAndSet(false, true)) return@launch
            Log.w(TAG, "disconnect watchdog: clearing UI after ${DISCONNECT_TIMEOUT_MS}ms")
            finishDisconnect(reason)
        }
        try {
            val sec = sessionSecSince(connectedAtMs.get())
            val store = ProfileStore(this)
            // Session length is measured before connectedAtMs is cleared below.
            DiagReporter.emit(
                this, store, mode = "disconnect",
                reason = if (reason.isBlank()) "" else DiagReporter.classify(reason),
                sessionSec = sec, bundle = store.activeBundle(),
            )
            // cleanup closes the network watch, session and TUN; the job is then cancelled and
            // dropped.
            synchronized(connectLock) {
                generation.incrementAndGet()
                cleanup()
                sessionJob?.cancel()
                sessionJob = null
            }
            connectedAtMs.set(0L)
            releaseWakeLock()
            if (watchdog.compareAndSet(false, true)) finishDisconnect(reason)
        } catch (t: Throwable) {
            Log.w(TAG, "disconnect: ${t.message}")
            if (watchdog.compareAndSet(false, true)) finishDisconnect(reason)
        } finally {
            // The watchdog is cancelled on every path. If it already fired, the normal path loses
            // the compare-and-set and finishDisconnect does not run twice.
            killUi.cancel()
        }
    }

    /** Длительность сессии в секундах (0…86400); 0, если сессии не было. */
    private fun sessionSecSince(startedAtMs: Long): Int {
        // Example: a start 90500 ms ago gives 90. A clock that moved backwards gives 0, and more
        // than a day gives 86400.
        if (startedAtMs <= 0L) return 0
        return ((System.currentTimeMillis() - startedAtMs) / 1000L).toInt().coerceIn(0, 86_400)
    }

    /** Закрывает сессию и TUN, не трогая наблюдение за сетью и wake lock. */
    private fun cleanupSessionOnly() {
        // Exceptions on close are swallowed, so the fields are always cleared.
        runCatching { session?.close() }
        session = null
        runCatching { tun?.close() }
        tun = null
    }

    /**
     * Every caller here holds connectLock except onDestroy.
     */
    private fun cleanup() {
        unregisterNetWatch()
        cleanupSessionOnly()
        releaseWakeLock()
    }

    override fun onDestroy() {
        // Bumping the generation first makes every running loop treat itself as stale, so their
        // finally blocks skip cleanup; scope.cancel then ends them.
        generation.incrementAndGet()
        cleanup()
        scope.cancel()
        releaseWakeLock()
        // A stop by the system (e.g. the VPN revoked) leaves no loop to report it, so a status that
        // still says connected or connecting is replaced by disconnected.
        connectedAtMs.set(0L)
        if (latestStatus.get().first in setOf(STATUS_CONNECTED, STATUS_CONNECTING)) broadcast(STATUS_DISCONNECTED, "")
        super.onDestroy()
    }

    // ---------- broadcast status back to the UI ----------

    private fun broadcast(status: String, error: String) {
        // Последний статус сохраняем для UI, который подпишется позже.
        latestStatus.set(status to error)
        // setPackage keeps the broadcast inside this app. Every status carries connectedAtMs,
        // which is 0 when not connected.
        sendBroadcast(
            Intent(ACTION_STATUS)
                .setPackage(packageName)
                .putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_ERROR, error)
                .putExtra(EXTRA_CONNECTED_AT, connectedAtMs.get()),
        )
    }

    // ---------- notification ----------

    private fun buildNotification(): Notification {
        // The channel is created on every call; the platform keeps an existing channel with the
        // same id instead of adding a second one.
        val channelId = "umbra_vpn"
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(channelId, getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW),
        )
        // Request codes 0 and 1 keep the two PendingIntents apart.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // This action targets the service with ACTION_DISCONNECT, which onStartCommand routes to
        // disconnect("").
        val disconnect = PendingIntent.getService(
            this, 1,
            Intent(this, UmbraVpnService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(R.drawable.ic_stat_umbra)
            .setContentIntent(openApp)
            .setOngoing(true)
            .addAction(0, getString(R.string.notification_disconnect), disconnect)
            .build()
    }

    /**
     * Holds values captured under netLock, so the poke and the Android calls can run after the
     * lock is released; doPoke says whether the poke should run now.
     */
    private data class PrefSnap(
        val prevId: String?,
        val nextId: String?,
        val nextNet: Network?,
        val doPoke: Boolean,
        val nextCand: UnderlyingNetPrefer.Candidate?,
    )

    companion object {
        private const val TAG = "UmbraVpn"
        const val ACTION_CONNECT = "com.jaldanex.umbra.CONNECT"
        const val ACTION_DISCONNECT = "com.jaldanex.umbra.DISCONNECT"
        const val ACTION_STATUS = "com.jaldanex.umbra.STATUS"
        const val EXTRA_CREDS = "creds"

        const val EXTRA_STATUS = "status"
        const val EXTRA_ERROR = "error"
        const val EXTRA_CONNECTED_AT = "connected_at"

        const val STATUS_CONNECTING = "connecting"
        const val STATUS_CONNECTED = "connected"
        const val STATUS_DISCONNECTING = "disconnecting"
        const val STATUS_DISCONNECTED = "disconnected"
        const val STATUS_ERROR = "error"

        /** Последний отправленный статус и текст ошибки. */
        val latestStatus = AtomicReference<Pair<String, String>>(STATUS_DISCONNECTED to "")

        /**
         * Время успешного подключения (System.currentTimeMillis). Для таймера в UI
         * восстанавливаем при появлении экрана, даже если connected уже случился раньше.
         */
        val connectedAtMs = AtomicLong(0L)
        private const val NOTIFICATION_ID = 42
        internal const val DISCONNECT_TIMEOUT_MS = 8_000L
        private const val RECONNECT_INITIAL_MS = 1_000L
        private const val RECONNECT_MAX_MS = 30_000L
        /**
         * Example: 8000 becomes 16000, while 16000 becomes 30000 rather than 32000.
         */
        private fun nextBackoff(prev: Long): Long =
            (prev * 2).coerceAtMost(RECONNECT_MAX_MS)

        /** Минимальный интервал между poke сессии при смене underlying-сети. */
        private const val NET_POKE_MIN_INTERVAL_MS = 2_000L
        /** Сколько ждать сеть перед повторным дозвоном при живом TUN. */
        private const val NET_WAIT_BEFORE_REDIAL_MS = 12_000L

        /**
         * Стоит ли переподключаться после ошибки: ошибки прав, кредов и конфигурации —
         * нет; обрыв рукопожатия до появления TUN — тоже нет.
         */
        internal fun isRetryable(t: Throwable, hadTun: Boolean = false): Boolean {
            // Matches lowercase substrings of the class name and message. For example,
            // "SecurityException permission denied" gives false, "IOException handshake eof" gives
            // false without a TUN and true with one, and an unmatched timeout gives true.
            val m = "${t.javaClass.simpleName} ${t.message ?: ""}".lowercase()
            if ("permission" in m ||
                "establish()" in m ||
                "нет кредов" in m ||
                "empty credentials" in m ||
                "unauthorized" in m ||
                "acl" in m ||
                "scheme" in m ||
                "parse" in m ||
                ("invalid" in m && "config" in m)
            ) return false
            if (!hadTun && ("handshake" in m) && ("eof" in m || "closed" in m))
                return false
            return true
        }
    }
}
