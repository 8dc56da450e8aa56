// A stand-in for the system UI's "add this tile?" prompt (StatusBarManager.requestAddTileService,
// which Robolectric leaves unanswered): it answers as a user who adds the tile.
package com.veldalin.host

import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import java.util.concurrent.Executor
import java.util.function.Consumer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStatusBarManager

@Implements(StatusBarManager::class)
class ShadowStatusBarHost : ShadowStatusBarManager() {
    @Implementation
    fun requestAddTileService(
        component: ComponentName,
        label: CharSequence,
        icon: Icon,
        executor: Executor,
        callback: Consumer<Int>,
    ) {
        executor.execute { callback.accept(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED) }
    }
}
