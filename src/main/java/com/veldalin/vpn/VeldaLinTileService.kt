/*
 * Mirrors and toggles the VPN from quick settings. onStartListening paints the tile from the
 * current state. onClick either sends ACTION_STOP to XrayVpnService and clears the stored flag, or
 * starts the service with the stored key. It starts the service only when the key is non-blank and
 * VPN permission was already granted; otherwise it opens MainActivity. The "on" state combines the
 * service's running check with AppVpnStateStore's flag.
 */
package com.veldalin.vpn

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.veldalin.MainActivity
import com.veldalin.R

/** Quick settings tile: toggles the VPN with the saved key, or opens the app when it cannot. */
class VeldaLinTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTileState()
    }

    override fun onClick() {
        super.onClick()
        if (isOn()) {
            startService(Intent(this, XrayVpnService::class.java).setAction(XrayVpnService.ACTION_STOP))
            AppVpnStateStore.setActive(this, false)
            // Passing false avoids isOn(), which could still read the service as running at this
            // point.
            updateTileState(active = false) // the service stops after this returns
            return
        }
        val key = AppVpnStateStore.getSelectedProtocolKey(this)
        // prepare() returns null only when this app already holds VPN permission; a missing or
        // blank key also falls through to opening the app.
        if (!key.isNullOrBlank() && VpnService.prepare(this) == null) {
            startForegroundService(
                Intent(this, XrayVpnService::class.java)
                    .setAction(XrayVpnService.ACTION_START)
                    .putExtra(XrayVpnService.EXTRA_KEY, key)
            )
        } else {
            openApp()
        }
        // The started service has not run onStartCommand yet at this point, so the tile can stay
        // inactive until the next refresh.
        updateTileState()
    }

    /**
     * Either source being true counts as on.
     */
    private fun isOn() = XrayVpnService.isRunning() || AppVpnStateStore.isActive(this)

    private fun openApp() {
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // On API 34 and later the PendingIntent overload is used; older releases take the plain
        // Intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            )
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }

    private fun updateTileState(active: Boolean = isOn()) {
        // qsTile is null when the tile is not bound, and then nothing is updated.
        val tile = qsTile ?: return
        tile.state = if (active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.qs_tile_label)
        tile.updateTile()
    }
}
