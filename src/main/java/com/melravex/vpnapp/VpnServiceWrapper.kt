/*
 * Runs the device VPN as a foreground service that turns start, reconfigure and stop intents into
 * suspend blocks submitted to the operations queue. A start builds the TUN interface in
 * establishTun, hands its raw descriptor to xrayService, and writes marker, config and stats files
 * under filesDir/vpn. It then launches a keepalive loop that probes egress, and a stats loop that
 * banks filter totals into a JSON file. stopEngine undoes this, queuing a VpnCloseStore cleanup
 * request for the session's close UUID first. A generation string is renewed for every accepted
 * start, and notifications, keepalive stops and reconfigure requests carry it so that requests
 * aimed at an older session are ignored.
 */
package com.melravex.vpnapp

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Shared state is split between fields read across threads (marked volatile), the fdLock monitor
 * for the TUN descriptor, and the physicalNetworks monitor for the network callback; the
 * companion's _isRunning lets other code ask isRunning() without a service reference.
 */
class VpnServiceWrapper : VpnService() {
    companion object {
        private const val TAG = "VpnServiceWrapper"
        private const val CHANNEL_ID = "vpn_channel"
        private const val NOTIFICATION_ID = 1
        private const val LOST_NOTIFICATION_ID = 2

        private const val TUN_MTU = 1500
        private const val TUN_PREFIX = 30
        /**
         * Healthy probing runs once a minute; after any counted failure the next probe follows
         * KEEPALIVE_DEGRADED_MS later instead.
         */
        private const val KEEPALIVE_INTERVAL_MS = 60_000L
        private const val KEEPALIVE_DEGRADED_MS = 6_000L
        private const val PROBE_TIMEOUT_MS = 3_000
        /**
         * Counted only while the direct path is alive: a first failure followed by three more at 6
         * s spacing stops the VPN, about 18 s plus probe time after the first failure.
         */
        private const val PROBE_FAILURE_LIMIT = 4
        private const val OFFLINE_POLL_MS = 15_000L
        /**
         * Tried in order by probeEgress; any HTTP status from either one counts as live egress.
         */
        private val PROBE_URLS get() = probeHosts.map { "https://$it:$probePort/" }
        /** The probed hosts and port, for egress and the direct path; a test points them here. */
        internal var probeHosts = listOf("1.1.1.1", "8.8.8.8")
        internal var probePort = 443

        const val ACTION_RECONFIGURE = "RECONFIGURE_VPN"
        /**
         * Used only by the notification's disconnect action, whose intent also carries a
         * generation extra.
         */
        private const val ACTION_DISCONNECT = "com.melravex.vpnapp.DISCONNECT"
        /**
         * Sent to this package only, with a sessionUuid extra that is empty when no close UUID is
         * known.
         */
        const val ACTION_VPN_STOPPED = "com.melravex.vpnapp.VPN_STOPPED"

        /**
         * Also the upper bound for the stretch length that bankLastStretch reports for a partial
         * interval.
         */
        private const val STATS_INTERVAL_MS = 10_000L

        // Private LAN ranges excluded from the tunnel.
        private val LAN_PREFIXES = listOf(
            "10.0.0.0" to 8,
            "172.16.0.0" to 12,
            "192.168.0.0" to 16,
            "169.254.0.0" to 16
        )

        /**
         * Written from queued operations on IO threads and read from the keepalive and stats loops
         * and from other components, hence volatile.
         */
        @Volatile
        internal var _isRunning = false
        fun isRunning(): Boolean = _isRunning

        /**
         * Routes the stop through onStartCommand, where it is queued like any other operation. The
         * result is true whether or not a tunnel was running. If the service was not running,
         * startService creates it just to handle this stop.
         */
        fun stopVpn(context: Context): Boolean {
            val intent = Intent(context, VpnServiceWrapper::class.java).apply {
                action = "STOP_VPN"
            }
            context.startService(intent)
            return true
        }

        /** Splits a comma separated list, dropping blank entries. */
        private fun splitList(joined: String?): List<String> =
            (joined ?: "")
                .split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }

        @JvmStatic
        external fun nativeDisconnectVpn(sessionUuid: String): Boolean
    }

    /**
     * Guards fileDescriptor so that establishTun, closeTun and reconfigure never see a descriptor
     * that is being closed or replaced.
     */
    private val fdLock = Any()
    private var fileDescriptor: ParcelFileDescriptor? = null
    /**
     * Assigned in onCreate, so any code path that runs before onCreate would throw.
     */
    private lateinit var xrayService: XrayService
    /**
     * SupervisorJob keeps a failure in the keepalive or stats job from cancelling its sibling. The
     * scope is cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Set once in onDestroy and checked between steps, so queued work and in-flight starts stop
     * early.
     */
    @Volatile private var destroying = false
    /**
     * Set by stopEngine and cleared only when a start proceeds; establishTun and reconfigure read
     * it to abandon work that a stop overtook.
     */
    @Volatile private var stopRequested = false
    /**
     * Holds the startId of the most recent intent, including stop intents; finishStop stops the
     * service only when its own startId still matches.
     */
    @Volatile private var latestStartId = 0
    /**
     * Renewed only when a start actually proceeds; keepalive and the notification's disconnect
     * action capture it and act only while it is unchanged.
     */
    @Volatile internal var generation = java.util.UUID.randomUUID().toString()
        private set
    private val operations = VpnOperationQueue()
    /**
     * UUID returned by VpnCloseStore.remember for the running session; it stays null when the
     * start request had no close context.
     */
    private var closeUuid: String? = null
    // False after a failed engine stop: new starts are refused while it stays so.
    private var engineHealthy = true
    /** Tracks Android's physical underlying network separately from the inner
     *  tunnel connectivity. */
    @Volatile private var physicalNetworkUp = true
    /**
     * Also serves as the monitor for networkCallback, so registration, unregistration and callback
     * events never interleave.
     */
    private val physicalNetworks = mutableSetOf<Network>()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Becomes true after the first successful recovery, after which recoverOrphanedSessions
     * returns at once; a failed attempt is retried on the next call.
     */
    private var orphanRecoveryReady = false
    private var sessionStartMs = 0L
    private var keepaliveJob: Job? = null
    private var statsJob: Job? = null
    /**
     * The config the engine was last started with. A null value makes reconfigure refuse to run.
     */
    private var runningConfig: String? = null
    /**
     * These are kept so that stopKeepalive can abort a blocking probe from another thread, because
     * cancelling the coroutine does not interrupt blocking socket I/O.
     */
    @Volatile private var probeConnection: HttpURLConnection? = null
    @Volatile private var probeSocket: Socket? = null
    /**
     * These hold the engine's cumulative counts that are already added to the totals file; each
     * banking step adds only the part above them.
     */
    private var bankedBlocked = 0L
    private var bankedConnections = 0L
    private var lastTickMs = 0L
    /**
     * Returns false while the close store cannot be read. The start path treats false as a
     * refusal, so no new session begins until orphaned contexts are requested for cleanup.
     */
    private fun recoverOrphanedSessions(): Boolean {
        if (orphanRecoveryReady) return true
        try {
            val requested = VpnCloseStore(this).use { it.requestOrphaned() }
            orphanRecoveryReady = true
            if (requested > 0) {
                Log.i(TAG, "Recovered orphaned cleanup contexts: $requested")
                // Cleanup is scheduled with force only when at least one orphaned context was
                // found.
                VpnCloseStore.schedule(this, force = true)
            }
        } catch (error: Exception) {
            Log.e(TAG, "Orphan cleanup initialization incomplete; contexts remain on disk")
        }
        return orphanRecoveryReady
    }


    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "VPN Service created")
        // The engine wrapper and the notification channel exist before any intent is handled,
        // because startForeground needs the channel.
        xrayService = XrayService(this)
        createNotificationChannel()
        // Sessions left behind by an earlier process are recovered before any start runs.
        operations.submit { recoverOrphanedSessions() }
    }

    /**
     * Returns START_NOT_STICKY, so the system does not restart the service with a null intent
     * after the process dies.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand: ${intent?.action}")

        latestStartId = startId
        when (intent?.action) {
            "START_VPN" -> {
                val config = intent.getStringExtra("config")
                // An intent without a config, or one that arrives during teardown, is dropped here
                // before startForeground is called.
                if (config != null && !destroying) {
                    // Generated before queueing so the "connecting" notification's disconnect
                    // action targets this session. It becomes the live generation only at the
                    // assignment further down.
                    val sessionGeneration = java.util.UUID.randomUUID().toString()
                    // The foreground service type overload exists from API 29 on; earlier versions
                    // use the two-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(
                            NOTIFICATION_ID,
                            createNotification(getString(R.string.vpn_connecting), sessionGeneration),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
                        )
                    } else {
                        startForeground(
                            NOTIFICATION_ID,
                            createNotification(getString(R.string.vpn_connecting), sessionGeneration),
                        )
                    }
                    val closeContext = intent.getStringExtra("closeContext") ?: ""
                    val tunAddress = intent.getStringExtra("tunAddress") ?: "172.19.0.1"
                    val dnsServer = intent.getStringExtra("dnsServer") ?: "8.8.8.8"
                    val excluded = splitList(intent.getStringExtra("excludedIps"))
                    val excludedPackages = splitList(intent.getStringExtra("excludedPackages"))

                    operations.submit {
                        if (destroying) return@submit
                        var requestedUuid: String? = null
                        // Once set, a failure tears the session down even if it is running
                        var startAttempted = false
                        try {
                            // Throws on invalid input, which lands in the catch with
                            // startAttempted still false. Otherwise returns the session UUID, or
                            // null when there is no close context.
                            requestedUuid = VpnStartContext.validate(config, closeContext)
                            // error() throws an IllegalStateException, so an unhealthy engine or
                            // incomplete orphan recovery rejects the start through the same catch.
                            if (!engineHealthy || !recoverOrphanedSessions()) {
                                error("Check failed.")
                            }
                            // Matches when the running session is the one being requested,
                            // including when both UUIDs are null. The close context is stored
                            // again and the notification refreshed, without restarting anything.
                            if (_isRunning && requestedUuid == closeUuid) {
                                // The running session already belongs to this request
                                if (requestedUuid != null) {
                                    VpnCloseStore(this).use { it.remember(closeContext) }
                                }
                                updateNotification(getString(R.string.vpn_connected))
                                return@submit
                            }
                            // A different session requested while one runs is not started. Its
                            // UUID is queued for closing and reported stopped, and the check below
                            // throws. Because startAttempted is still false, the running tunnel
                            // survives.
                            if (_isRunning && requestedUuid != null) {
                                VpnCloseStore(this).use {
                                    it.remember(closeContext)
                                    it.request(requestedUuid)
                                }
                                VpnCloseStore.schedule(this, force = true)
                                broadcastStopped(requestedUuid)
                            }
                            if (_isRunning) error("Check failed.")
                            // Past this point, any exception tears the whole session down, even if
                            // the engine had already come up.
                            startAttempted = true
                            closeUuid = requestedUuid?.let {
                                VpnCloseStore(this).use { store -> store.remember(closeContext) }
                            }
                            // Scheduled without force, unlike the orphan and close paths.
                            VpnCloseStore.schedule(this)
                            // Both fields are set before establishTun runs, so a stop queued
                            // during establishment sets stopRequested again and is detected there.
                            generation = sessionGeneration
                            stopRequested = false
                            startVpnWithConfig(config, tunAddress, dnsServer, excluded, excludedPackages)
                        } catch (_: Exception) {
                            Log.e(TAG, "VPN start rejected or failed")
                            // A rejection that left an older session running only refreshes its
                            // notification; every other failure stops the engine. The requested
                            // UUID gets its own stopped broadcast, even when the start failed
                            // before closeUuid was assigned.
                            if (!startAttempted && _isRunning) {
                                updateNotification(getString(R.string.vpn_connected))
                            } else {
                                stopEngine()
                                requestedUuid?.let(::broadcastStopped)
                                finishStop(startId)
                            }
                        }
                    }
                }
            }
            ACTION_RECONFIGURE -> {
                val config = intent.getStringExtra("config")
                // Captured when the intent arrives, so a reconfigure queued behind a newer start
                // fails the generation check in reconfigure and is dropped.
                val requestedGeneration = generation
                if (config != null && !destroying) {
                    operations.submit { reconfigure(config, requestedGeneration, startId) }
                }
            }
            "STOP_VPN" -> stopVpn(startId)
            ACTION_DISCONNECT -> {
                // Only the notification action sets this extra; a disconnect intent without it is
                // ignored.
                if (intent.hasExtra("generation")) {
                    stopVpn(startId, intent.getStringExtra("generation"))
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * The flags are raised before closing the queue so that operations still queued see destroying
     * and return early. The finally block cancels the scope even when stopEngine throws.
     */
    override fun onDestroy() {
        Log.d(TAG, "VPN Service destroyed")
        destroying = true
        stopRequested = true
        operations.close {
            try {
                stopEngine()
            } finally {
                scope.cancel()
            }
        }
        super.onDestroy()
    }

    /**
     * Called when the user revokes VPN consent or another VPN takes over. The stop carries no
     * generation, so it applies to whatever session is current.
     */
    override fun onRevoke() {
        Log.d(TAG, "VPN permission revoked")
        stopVpn()
        super.onRevoke()
    }

    /**
     * Throws on any failure; the caller's catch then runs stopEngine, which closes the TUN created
     * here.
     */
    private suspend fun startVpnWithConfig(
        configJson: String,
        tunAddress: String,
        dnsServer: String,
        excludedIps: List<String>,
        excludedPackages: List<String>,
    ) {
        Log.d(TAG, "Starting VPN with config")

        // Create TUN first, then hand the fd to the engine
        val fd = establishTun(tunAddress, dnsServer, excludedIps, excludedPackages)
        // An engine that started while the service was being destroyed is treated as a failure, so
        // the caller tears it down.
        if (!xrayService.startService(configJson, fd) || destroying) {
            throw Exception("Failed to start Xray")
        }
        // Set only after the engine is up. Both loops started below depend on it and end once
        // stopEngine clears it.
        _isRunning = true
        sessionStartMs = System.currentTimeMillis()
        rememberRunningConfig(configJson)
        LocalCampaigns.onSessionStarted(this)
        // The old marker is deleted and rewritten with the current pid, so the marker names the
        // process that owns the live tunnel.
        tunnelMarker().apply {
            parentFile?.mkdirs()
            delete()
            // The marker holds this process's pid
            writeText(android.os.Process.myPid().toString())
        }

        // Update notification
        withContext(Dispatchers.Main) {
            updateNotification(getString(R.string.vpn_connected))
            // Clears any leftover "connection lost" notice from an earlier session that keepalive
            // ended.
            getSystemService(NotificationManager::class.java)?.cancel(LOST_NOTIFICATION_ID)
        }
        startKeepalive()
        startStatsPublisher()
        Log.i(TAG, "VPN started successfully")
    }

    /**
     * Swaps the engine config without recreating the TUN. Any failure, or a stop or destroy that
     * arrives meanwhile, ends in a full stop with this intent's startId.
     */
    private suspend fun reconfigure(configJson: String, expectedGeneration: String, startId: Int) {
        val previousConfig = runningConfig
        // Refuses when nothing is running, a stop is pending, or a newer start has replaced the
        // generation captured when the intent arrived.
        if (!_isRunning || stopRequested || destroying || generation != expectedGeneration || previousConfig == null) {
            Log.w(TAG, "No running tunnel to reconfigure")
            return
        }
        if (configJson == previousConfig) {
            Log.d(TAG, "Running tunnel already has this config")
            return
        }
        try {
            // Throws when the new config changes the session transport; such an update is refused
            // and the running session is left untouched.
            VpnStartContext.validateFilterUpdate(previousConfig, configJson)
        } catch (_: Exception) {
            Log.w(TAG, "Filter update cannot change the session transport")
            return
        }
        // The tun stays up: the restarted engine gets the same descriptor
        val fd = synchronized(fdLock) { fileDescriptor?.fd } ?: run {
            Log.w(TAG, "Reconfigure without a tunnel descriptor")
            return
        }
        var replacementReady = false
        try {
            // Both loops are stopped and the final stretch is banked before the engine stops, so
            // counts from the old engine are not lost.
            stopKeepalive()
            statsJob?.cancelAndJoin()
            statsJob = null
            xrayService.stats()?.let { bankLastStretch(it) }
            // A failed stop leaves engineHealthy false, so no replacement is started and the
            // finally block tears the session down.
            engineHealthy = xrayService.stopService()
            if (engineHealthy && !destroying && !stopRequested) {
                // The restarted engine counts from zero.
                bankedBlocked = 0L
                bankedConnections = 0L
                // If the new config fails to start, the previous config is restarted on the same
                // descriptor. runningConfig and the config file keep the previous value, because
                // rememberRunningConfig is only called on success.
                replacementReady = if (xrayService.startService(configJson, fd)) {
                    rememberRunningConfig(configJson)
                    true
                } else {
                    Log.w(TAG, "Filter update failed; restoring the previous config")
                    engineHealthy = xrayService.stopService()
                    engineHealthy && !destroying && !stopRequested &&
                        xrayService.startService(previousConfig, fd)
                }
            }
        } catch (_: Exception) {
            Log.e(TAG, "Filter update failed")
        } finally {
            // Also reached after an exception, since replacementReady is still false then.
            // finishStop stops the service only if no newer intent arrived since this one.
            if (!replacementReady || destroying || stopRequested) {
                stopEngine()
                finishStop(startId)
            } else {
                // startKeepalive calls startNetworkWatch, which returns early because the earlier
                // callback is still registered.
                startKeepalive()
                startStatsPublisher()
            }
        }
    }

    /**
     * Memory is updated even if the write fails. The file is written to a .tmp sibling and
     * renamed, so a reader sees either the old config or the new one whole.
     */
    private fun rememberRunningConfig(config: String) {
        runningConfig = config
        try {
            val target = tunnelConfigFile()
            val staged = java.io.File("${target.path}.tmp")
            staged.parentFile?.mkdirs()
            staged.writeText(config)
            staged.renameTo(target)
        } catch (exception: Exception) {
            Log.w(TAG, "Failed to save the running config", exception)
        }
    }

    private fun establishTun(
        tunAddress: String,
        dnsServer: String,
        excludedIps: List<String>,
        excludedPackages: List<String>,
    ): Int {
        // prepare returns an Intent while user consent is missing, so a non-null result means the
        // tunnel cannot be established.
        if (prepare(this) != null) {
            throw IllegalStateException("VPN permission not granted")
        }
        val builder = Builder()
            .setSession("MelraVex VPN")
            .setMtu(TUN_MTU)
            .addAddress(tunAddress, TUN_PREFIX)
            .addDnsServer(dnsServer)
            .addRoute("0.0.0.0", 0)

        // per-IP bypass only exists from API 33 up: below that,
        // these peers go through the tunnel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Each peer is excluded as a single-address /32 route. An unparsable entry is logged
            // and skipped without failing the start.
            for (ip in excludedIps) {
                try {
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(ip), 32))
                    Log.d(TAG, "Excluded route $ip/32")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to exclude route $ip", e)
                }
            }
        } else if (excludedIps.isNotEmpty()) {
            Log.w(TAG, "API ${Build.VERSION.SDK_INT} cannot exclude routes; " +
                "${excludedIps.size} peers go through the tunnel")
        }

        // API < 33 can exclude neither: LAN then still goes through the tun
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // If the DNS address cannot be parsed, dns stays null and all four LAN ranges are
            // excluded.
            val dns = runCatching { InetAddress.getByName(dnsServer) }.getOrNull()
            for ((base, prefix) in LAN_PREFIXES) {
                try {
                    val excluded = IpPrefix(InetAddress.getByName(base), prefix)
                    // A range that holds the DNS server stays in the tunnel.
                    if (dns != null && excluded.contains(dns)) {
                        Log.d(TAG, "Kept $base/$prefix in the tunnel: it holds the DNS server")
                        continue
                    }
                    builder.excludeRoute(excluded)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to exclude route $base/$prefix", e)
                }
            }
        }

        for (packageName in excludedPackages) {
            try {
                // A package that is not installed throws NameNotFoundException, which is swallowed
                // so that stale names do not block the start.
                builder.addDisallowedApplication(packageName)
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }

        // Runs under fdLock so it cannot interleave with closeTun. Any previous descriptor is
        // closed before a new one is established. The stopRequested check catches a stop that set
        // the flag while establish() ran.
        return synchronized(fdLock) {
            fileDescriptor?.close()
            val pfd = builder.establish()
                ?: throw IllegalStateException("Failed to establish VPN")
            fileDescriptor = pfd
            if (stopRequested) {
                Log.w(TAG, "Stop arrived while establishing, closing the fresh tun")
                pfd.close()
                fileDescriptor = null
                throw IllegalStateException("VPN stopped while establishing")
            }
            // Only the int is returned; closing stays the job of closeTun through fileDescriptor.
            pfd.fd
        }
    }

    private fun closeTun() {
        synchronized(fdLock) {
            fileDescriptor?.close()
            fileDescriptor = null
        }
    }

    // Present while a tunnel is up; holds this process's pid.
    private fun tunnelMarker() = File(filesDir, "vpn/tunnel.active")

    // The config the engine is running now.
    private fun tunnelConfigFile() = File(filesDir, "vpn/tunnel.config")

    // Latest engine stats, published every tick
    private fun statsFile() = File(filesDir, "vpn/tunnel.stats")

    // Filter totals accumulated across sessions
    private fun totalsFile() = File(filesDir, "vpn/filter.totals")

    /**
     * Performs a read-add-write on the totals JSON, skipped only when neither count is positive.
     * For example, a file holding blocked 10 and connections 4, given (3, 0), becomes blocked 13
     * and connections 4. A missing file counts as zero.
     */
    private fun bankTotals(blocked: Long, connections: Long) {
        if (blocked <= 0 && connections <= 0) return
        try {
            val file = totalsFile()
            val previous = if (file.exists()) JSONObject(file.readText()) else JSONObject()
            val next = JSONObject()
                .put("blocked", previous.optLong("blocked") + blocked)
                .put("connections", previous.optLong("connections") + connections)
            // Written to a .tmp sibling and renamed, so the totals file is never left half
            // written.
            val staged = File("${file.path}.tmp")
            staged.writeText(next.toString())
            staged.renameTo(file)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to bank filter totals", e)
        }
    }

    // The engine counts since its own start: the delta against what was
    // banked last time is banked now, wherever the engine stands.
    private fun bankLastStretch(stats: JSONObject) {
        // For example, with bankedBlocked at 40 and the engine reporting 55, the delta of 15 is
        // banked. A stretch of 25 s since the last tick is reported as 10 s because of the cap.
        val blocked = stats.optLong("blocked")
        val connections = stats.optLong("connections")
        val blockedDelta = blocked - bankedBlocked
        bankTotals(blockedDelta, connections - bankedConnections)
        val stretchMs = (System.currentTimeMillis() - lastTickMs).coerceIn(0L, STATS_INTERVAL_MS)
        LocalCampaigns.onTunnelTick(this, blockedDelta, stretchMs)
        // The baselines move up to the engine's current counts, so a later call banks only what
        // the engine counted after this one.
        bankedBlocked = blocked
        bankedConnections = connections
    }

    // Banks filter totals and publishes the engine stats every tick.
    private fun startStatsPublisher() {
        // The old job is cancelled without a join. The baselines reset to zero so that the first
        // tick banks everything the engine counted since its start.
        statsJob?.cancel()
        bankedBlocked = 0L
        bankedConnections = 0L
        lastTickMs = System.currentTimeMillis()
        statsJob = scope.launch {
            // The loop checks _isRunning only after each delay, so it can run one more tick after
            // a stop unless it is cancelled.
            while (isActive && _isRunning) {
                delay(STATS_INTERVAL_MS)
                val requestHeap = java.io.File(filesDir, "vpn/heap.request")
                // The request file is deleted before the dump, so each request produces a single
                // dump to heap.pprof.
                if (requestHeap.exists()) {
                    requestHeap.delete()
                    xrayService.dumpHeap(java.io.File(filesDir, "vpn/heap.pprof").path)
                }
                val stats = xrayService.stats()
                if (stats != null) {
                    // Each tick banks what the engine counted since the last one
                    val blocked = stats.optLong("blocked")
                    val connections = stats.optLong("connections")
                    // For example, reports of 12 then 20 blocked bank 12 and then 8.
                    bankTotals(blocked - bankedBlocked, connections - bankedConnections)
                    LocalCampaigns.onTunnelTick(this@VpnServiceWrapper, blocked - bankedBlocked, STATS_INTERVAL_MS)
                    bankedBlocked = blocked
                    bankedConnections = connections
                    lastTickMs = System.currentTimeMillis()
                }
                // A null result banks nothing and leaves lastTickMs alone, so the next successful
                // tick covers the gap through the engine's cumulative counts.
                if (stats == null) {
                    // An empty tick is one tick delayed, not the last one
                    Log.w(TAG, "Engine gave no stats")
                    continue
                }
                // Published through a .tmp sibling and a rename, like the config and totals files.
                try {
                    val target = statsFile()
                    val staged = java.io.File("${target.path}.tmp")
                    staged.writeText(stats.toString())
                    staged.renameTo(target)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to publish stats", e)
                }
            }
        }
    }

    // Watches non-VPN networks with internet and publishes them as the
    // tunnel's underlying networks.
    private fun startNetworkWatch() {
        // Without a ConnectivityManager no watch is set up, and physicalNetworkUp keeps its
        // current value.
        val manager = getSystemService(ConnectivityManager::class.java) ?: return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // Declared first so that the object can compare itself with networkCallback; events for a
        // callback that was replaced or unregistered are ignored.
        var callback: ConnectivityManager.NetworkCallback? = null
        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                synchronized(physicalNetworks) {
                    if (networkCallback !== callback) return
                    physicalNetworks.add(network)
                    publishPhysicalNetworkState(true)
                }
                Log.d(TAG, "Physical network available")
            }

            override fun onLost(network: Network) {
                synchronized(physicalNetworks) {
                    if (networkCallback !== callback) return
                    physicalNetworks.remove(network)
                    publishPhysicalNetworkState(physicalNetworks.isNotEmpty())
                }
                Log.d(TAG, "Physical network lost")
            }
        }
        synchronized(physicalNetworks) {
            // A second call while a callback is registered does nothing, which lets reconfigure
            // restart keepalive without registering a second callback.
            if (networkCallback != null) return
            physicalNetworks.clear()
            networkCallback = callback
            try {
                manager.registerNetworkCallback(request, callback)
                // The set is seeded with networks that already exist; the set removes duplicates
                // when onAvailable later reports the same networks.
                for (network in manager.allNetworks) {
                    val capabilities = manager.getNetworkCapabilities(network) ?: continue
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    ) {
                        physicalNetworks.add(network)
                    }
                }
                publishPhysicalNetworkState(physicalNetworks.isNotEmpty())
            } catch (_: Exception) {
                // When observation fails, the network is treated as up, so keepalive falls back to
                // probing instead of polling offline forever.
                networkCallback = null
                runCatching { manager.unregisterNetworkCallback(callback) }
                physicalNetworks.clear()
                publishPhysicalNetworkState(true)
                Log.w(TAG, "Physical network observation unavailable")
            }
        }
    }

    private fun publishPhysicalNetworkState(available: Boolean) {
        physicalNetworkUp = available
        runCatching {
            // A null array lets the system follow its default network, while an empty array
            // declares no underlying network. check turns a false return into a logged failure.
            val networks = if (available) null else emptyArray<Network>()
            check(setUnderlyingNetworks(networks))
        }.onFailure {
            Log.w(TAG, "Failed to publish physical network state")
        }
    }

    private fun stopNetworkWatch() {
        // State is cleared under the lock, but unregistration happens outside it. Publishing up
        // here resets the flag for the next session.
        val registered = synchronized(physicalNetworks) {
            val activeCallback = networkCallback
            networkCallback = null
            physicalNetworks.clear()
            publishPhysicalNetworkState(true)
            activeCallback
        } ?: return
        runCatching {
            getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(registered)
        }.onFailure {
            Log.w(TAG, "Failed to unregister network callback")
        }
    }

    /* Tunnel (or DNS) can die while the tun route stays in place,
     * and then all traffic black-holes silently. Probe raw egress and
     * turn the service off once it has been dead for several intervals. */
    private fun startKeepalive() {
        // Captured so that a stop triggered by this loop, and its "connection lost" notice, apply
        // only to the session that started it.
        val activeGeneration = generation
        keepaliveJob?.cancel()
        startNetworkWatch()
        keepaliveJob = scope.launch {
            var probeFailures = 0
            // The first probe runs only after a full healthy interval from the start.
            delay(KEEPALIVE_INTERVAL_MS)
            while (true) {
                if (!isActive || !_isRunning) return@launch
                // While no physical network exists, the loop polls every 15 s and clears earlier
                // failures instead of probing.
                if (!physicalNetworkUp) {
                    // A missing physical network is outage, not tunnel death.
                    if (probeFailures > 0) {
                        Log.d(TAG, "Physical network went away, resetting probe failures")
                        probeFailures = 0
                    }
                    delay(OFFLINE_POLL_MS)
                    continue
                }
                // A failed egress probe only counts while the direct path is alive.
                val egressAlive = probeEgress()
                if (egressAlive) {
                    probeFailures = 0
                } else if (directNetworkAlive()) {
                    probeFailures += 1
                    if (probeFailures >= PROBE_FAILURE_LIMIT) break
                } else {
                    Log.d(TAG, "Egress probe failed but direct network is down too, waiting")
                    probeFailures = 0  // tick again once the path is back
                }
                delay(if (probeFailures > 0) KEEPALIVE_DEGRADED_MS else KEEPALIVE_INTERVAL_MS)
            }
            Log.w(TAG, "Tunnel egress dead after $probeFailures probes, stopping VPN")
            // The lost notice is posted from the callback only if the same session is still
            // current and the service is not being destroyed.
            LocalCampaigns.checkIpExposed(this@VpnServiceWrapper, "11:$sessionStartMs") {
                if (generation == activeGeneration && !destroying) notifyConnectionLost()
            }
            // Passes the captured generation, so the stop is ignored if a newer session replaced
            // this one in the meantime.
            stopVpn(expectedGeneration = activeGeneration)
        }
    }

    /**
     * The probe handles are closed after cancel so that the join does not wait out a blocking
     * connect or read, which can take up to PROBE_TIMEOUT_MS.
     */
    private suspend fun stopKeepalive() {
        val activeJob = keepaliveJob ?: return
        activeJob.cancel()
        runCatching { probeConnection?.disconnect() }
        runCatching { probeSocket?.close() }
        activeJob.join()
        keepaliveJob = null
    }

    /** True when a HEAD request through the tunnel got any HTTP response. */
    private suspend fun probeEgress(): Boolean {
        for (url in PROBE_URLS) {
            // ensureActive before each URL and after each response makes cancellation take effect
            // between blocking calls.
            currentCoroutineContext().ensureActive()
            var connection: HttpURLConnection? = null
            try {
                // Proxy.NO_PROXY keeps any configured HTTP proxy out of the path, so the request
                // tests the route through the tunnel.
                connection = (URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection)
                    .also { probeConnection = it }
                connection.connectTimeout = PROBE_TIMEOUT_MS
                connection.readTimeout = PROBE_TIMEOUT_MS
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.requestMethod = "HEAD"
                val responseCode = connection.responseCode
                currentCoroutineContext().ensureActive()
                // Any status from 100 to 599 proves egress, including error codes such as 403 or
                // 404.
                if (responseCode in 100..599) return true
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                currentCoroutineContext().ensureActive()
                Log.d(TAG, "Egress probe failed")
            } finally {
                probeConnection = null
                runCatching { connection?.disconnect() }
            }
        }
        return false
    }

    // Best-effort probe of the DIRECT path: a socket protect()ed goes out
    // around the TUN interface, so it tests the physical network rather
    // than the tunnel.
    private fun directNetworkAlive(): Boolean =
        probeHosts.any(::directHostReachable)

    /**
     * The socket is bound before protect so that it has a descriptor to exempt from VPN routing.
     * If protect returns false, the host counts as unreachable instead of being probed through the
     * tunnel.
     */
    private fun directHostReachable(host: String): Boolean {
        return try {
            Socket().use { socket ->
                probeSocket = socket
                socket.bind(InetSocketAddress(0))
                if (!protect(socket)) return@use false
                socket.connect(InetSocketAddress(host, probePort), PROBE_TIMEOUT_MS)
                true
            }
        } catch (e: Exception) {
            false
        } finally {
            probeSocket = null
        }
    }

    /**
     * Uses its own notification ID so it stays visible after the foreground notification is
     * removed. The next successful start cancels it.
     */
    private fun notifyConnectionLost() {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        val pendingIntent = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("MelraVex VPN")
            .setContentText(getString(R.string.vpn_connection_lost))
            .setSmallIcon(R.drawable.vpn_raccoon_icon)
            .setColor(0xFF70C8FF.toInt())
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.icon))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        getSystemService(NotificationManager::class.java)?.notify(LOST_NOTIFICATION_ID, notification)
    }

    private fun requestSessionClose() {
        // Does nothing when the session has no close UUID.
        val uuid = closeUuid ?: return
        try {
            VpnCloseStore(this).use { it.request(uuid) }
            VpnCloseStore.schedule(this, force = true)
        } catch (error: Exception) {
            // Failure is logged only; the stop continues without a queued cleanup request.
            Log.e(TAG, "Session cleanup could not be queued; server lease remains the fallback")
        }
    }

    /**
     * By default the stop targets the latest startId and any generation.
     */
    private fun stopVpn(startId: Int = latestStartId, expectedGeneration: String? = null) {
        operations.submit(stopVpnOperation(expectedGeneration, startId))
    }

    /**
     * The request is dropped during destroy; runStopVpn handles a generation that no longer
     * matches, and a null generation always stops.
     */
    private fun stopVpnOperation(expectedGeneration: String?, startId: Int): suspend () -> Unit = {
        if (destroying) {
            Log.d(TAG, "Ignoring stale VPN stop request")
        } else {
            runStopVpn(expectedGeneration, startId)
        }
    }

    private fun broadcastStopped(uuid: String?) {
        // setPackage limits delivery to this app's receivers; a null UUID is sent as an empty
        // string.
        sendBroadcast(
            Intent(ACTION_VPN_STOPPED)
                .setPackage(packageName)
                .putExtra("sessionUuid", uuid.orEmpty()),
        )
    }

    /**
     * Runs every teardown step even when earlier steps fail. It can run with no session active, in
     * which case it only resets state.
     */
    internal suspend fun stopEngine() {
        Log.d(TAG, "Stopping VPN")
        // Both values are read before they are cleared below, so the final broadcast still knows
        // whether there was a session and which UUID it had.
        val hadSession = _isRunning
        val uuid = closeUuid
        // Queue the session cleanup before any half can fail.
        requestSessionClose()
        // Set before the TUN is closed, so an establishTun call still in progress closes its fresh
        // descriptor and throws.
        stopRequested = true
        stopKeepalive()
        statsJob?.cancelAndJoin()
        statsJob = null
        // Disconnecting closed the window since the last tick
        runCatching { xrayService.stats()?.let { bankLastStretch(it) } }
        stopNetworkWatch()
        tunnelMarker().delete()
        statsFile().delete()
        tunnelConfigFile().delete()
        runningConfig = null
        // A failed stop marks the engine unhealthy, which blocks the next start
        engineHealthy = runCatching { xrayService.stopService() }.getOrDefault(false)
        if (runCatching(::closeTun).isFailure) {
            // A failed close must not skip clearing closeUuid below.
            Log.e(TAG, "TUN close failed")
        }
        _isRunning = false
        // Sends nothing when neither a session nor a close UUID existed, such as on a repeated
        // stop.
        if (hadSession || uuid != null) broadcastStopped(uuid)
        closeUuid = null
        bankedBlocked = 0L
        bankedConnections = 0L
    }

    internal suspend fun finishStop(startId: Int) {
        // Runs on the main thread. Another intent can arrive during the thread switch and change
        // latestStartId.
        withContext(Dispatchers.Main) {
            // A start submitted during this suspension supersedes it.
            if (!destroying && latestStartId == startId) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                // stopSelfResult leaves the service running if a newer startId was delivered after
                // this one.
                stopSelfResult(startId)
            }
        }
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "MelraVex VPN",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows when VPN connection is active"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * The default generation is the current one; the start path passes the new session's
     * generation before it becomes current.
     */
    private fun createNotification(message: String, notificationGeneration: String = generation): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)

        // Add disconnect action
        val disconnectIntent = Intent(this, VpnServiceWrapper::class.java).apply {
            action = ACTION_DISCONNECT
            putExtra("generation", notificationGeneration)
            // A per-session data URI keeps each session's PendingIntent distinct,
            // so a stale disconnect cannot reach a newer session.
            data = android.net.Uri.parse("raccoon-vpn:disconnect/$notificationGeneration")
        }
        // Every disconnect intent uses request code 0, so the per-session data URI is what
        // separates the PendingIntents.
        val disconnectPendingIntent = PendingIntent.getService(
            this, 0, disconnectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Tapping the notification opens the app
        val contentIntent = packageManager.getLaunchIntentForPackage(packageName)?.let {
            // Request code 1 keeps this content intent apart from the lost notice's PendingIntent,
            // which uses code 0 for the same launch intent.
            PendingIntent.getActivity(
                this, 1, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        return builder
            .setContentTitle("MelraVex VPN")
            .setContentText(message)
            .setSmallIcon(R.drawable.vpn_raccoon_icon)
            .setColor(0xFF70C8FF.toInt())
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.icon))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(contentIntent)
            .addAction(R.drawable.ic_disconnect, getString(R.string.vpn_disconnect), disconnectPendingIntent)
            .build()
    }

    private fun updateNotification(message: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A missing permission is only logged; notify is still called even though the system
            // does not show the notification without it.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "POST_NOTIFICATIONS permission not granted")
            }
        }

        // Rebuilt with the current generation, so the disconnect action always targets the session
        // that is live now.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, createNotification(message))
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Keeps VpnService's own binding behaviour.
        return super.onBind(intent)
    }
}
