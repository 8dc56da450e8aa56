/*
 * Runs the tunnel. ACTION_START goes foreground, tears down any earlier session, builds a TUN
 * interface and passes its descriptor with the key to XrayCore. ACTION_STOP and a revoked
 * permission both run shutdown. Any failure stores a message in lastError and shuts down. The
 * companion's running flag and lastError are static, so the tile and other code can read them
 * without binding. Each change is also mirrored into AppVpnStateStore.
 */
package com.veldalin.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.veldalin.R
import com.veldalin.xray.XrayCore

/** VPN service: builds the TUN interface and hands it with the key to the Xray core. */
class XrayVpnService : VpnService() {

    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A missing key extra becomes an empty string. A null or unknown action does nothing,
            // and START_NOT_STICKY keeps the system from recreating the service after it is
            // killed.
            ACTION_START -> start(intent.getStringExtra(EXTRA_KEY).orEmpty())
            ACTION_STOP -> shutdown()
        }
        return START_NOT_STICKY
    }

    /**
     * Runs when the user revokes VPN permission or another VPN takes over, and gets the same
     * teardown as ACTION_STOP.
     */
    override fun onRevoke() = shutdown()

    override fun onDestroy() {
        cleanup()
        super.onDestroy()
    }

    private fun start(key: String) {
        // This must come first: a service started with startForegroundService has to call
        // startForeground promptly, even when the start later fails.
        goForeground()
        cleanup() // a new key replaces a running session
        lastError = null
        // establish() returns null when the app is not prepared for VPN; a builder exception is
        // turned into null too, so both cases reach the same failure path.
        val fd = try {
            Builder()
                .setSession("VeldaLin")
                .addAddress("10.10.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .setMtu(1500)
                .establish()
        } catch (e: Exception) {
            null
        }
        if (fd == null) return fail("Не удалось создать VPN-интерфейс")
        tun = fd
        // A non-null result from XrayCore.start is taken as the error text; tun is already stored,
        // so fail's cleanup closes it.
        XrayCore.start(key, fd.fd)?.let { return fail(it) }
        // The running flag and the stored flag are set only after the core started without error.
        running = true
        AppVpnStateStore.setActive(this, true)
    }

    /**
     * The message outlives the shutdown because cleanup never clears lastError; only the next
     * start resets it.
     */
    private fun fail(message: String) {
        lastError = message
        shutdown()
    }

    private fun shutdown() {
        cleanup()
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Cleanup can run several times, for example from shutdown and then onDestroy; it calls
     * XrayCore.stop regardless and ignores close errors.
     */
    private fun cleanup() {
        running = false
        XrayCore.stop()
        try { tun?.close() } catch (_: Exception) {}
        tun = null
        AppVpnStateStore.setActive(this, false)
    }

    private fun goForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does nothing, so this can run on every start.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VeldaLin VPN", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_qs_veldalin_tile)
            .setContentTitle("VeldaLin")
            .setContentText("VPN включён")
            .setOngoing(true)
            .build()
        // API 34 and later require a foreground service type, so the special-use type is passed
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        const val ACTION_START = "com.veldalin.vpn.START"
        const val ACTION_STOP = "com.veldalin.vpn.STOP"
        const val EXTRA_KEY = "vpn_key"
        private const val CHANNEL_ID = "veldalin_vpn"
        private const val NOTIFICATION_ID = 1

        /**
         * Volatile so that a read on another thread sees the latest write.
         */
        @Volatile
        var lastError: String? = null

        @Volatile
        private var running = false

        /**
         * Both this service's flag and XrayCore's own check must be true.
         */
        fun isRunning(): Boolean = running && XrayCore.isRunning()
    }
}
