/*
 * Builds VeldaLinTileService with Robolectric and clicks it directly.
 * ShadowVpnService.setPrepareResult decides whether VPN consent counts as granted: null means it
 * is granted. Host.runStartedServices executes the intents that a click queues. The tile's state
 * is only refreshed in onStartListening, so the tests call it again before reading qsTile.
 */
package com.veldalin

import android.service.quicksettings.Tile
import com.veldalin.host.Host
import com.veldalin.vpn.AppVpnStateStore
import com.veldalin.vpn.VeldaLinTileService
import com.veldalin.vpn.XrayVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The quick-settings tile turns the VPN on with the last chosen protocol, or off, without opening the app. */
@RunWith(RobolectricTestRunner::class)
class TileTest : AppTestBase() {
    private val key = "vless://k@h1:443#K"

    /**
     * Each call creates a fresh service; onStartListening runs once so that qsTile holds the
     * current state.
     */
    private fun tile() = Robolectric.buildService(VeldaLinTileService::class.java).create().get()
        .apply { onStartListening() }

    @Test
    fun tileTurnsTheVpnOnWithTheSavedKeyThenOff() {
        AppVpnStateStore.setSelectedProtocolKey(app, key)
        ShadowVpnService.setPrepareResult(null)
        val tile = tile()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        tile.onClick()
        assertEquals(key, shadowOf(app).peekNextStartedService()?.getStringExtra(XrayVpnService.EXTRA_KEY))
        Host.runStartedServices()
        assertTrue(XrayVpnService.isRunning())
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        tile.onClick()
        Host.runStartedServices()
        assertFalse(XrayVpnService.isRunning())
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        // No activity was started, so the tile did its work without opening the app.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun withoutAKeyOrVpnConsentTheTileOpensTheApp() {
        fun clickOpensApp() {
            tile().onClick()
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
            assertNull(shadowOf(app).nextStartedService)
        }
        // Consent is granted, but no key has been saved yet.
        ShadowVpnService.setPrepareResult(null)
        clickOpensApp()
        AppVpnStateStore.setSelectedProtocolKey(app, key)
        // A non-null prepare intent means consent is still needed, so the tile opens the app even
        // though a key is saved.
        ShadowVpnService.setPrepareResult(android.content.Intent())
        clickOpensApp()
    }
}
