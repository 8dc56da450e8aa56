// A stand-in for the system UI's part of a tile: collapsing the panel and starting the given
// activity. Robolectric has no shadow for startActivityAndCollapse(PendingIntent) (API 34+), whose
// real code needs the tile to be bound by SystemUI.
package com.veldalin.host

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class ShadowTileHost : ShadowTileService() {
    @Implementation(minSdk = 34)
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        pendingIntent.send()
    }
}
