// Does the host's (Android's) part under Robolectric: runs the services the app starts and answers
// the permission requests it makes, as Android and a user who allows them would.
package com.veldalin.host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.net.VpnService
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

object Host {
    private val live = mutableMapOf<Class<out Service>, ServiceController<out Service>>()
    private var startId = 1

    /** Runs every Intent the app passed to startService/startForegroundService or stopService. */
    fun runStartedServices(app: Application = ApplicationProvider.getApplicationContext()) {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val cls = serviceClass(app, intent.component?.className ?: continue)
            val controller = live.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
            controller.withIntent(intent).startCommand(0, startId++)
            if (shadowOf(controller.get()).isStoppedBySelf) destroy(cls)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            intent.component?.className?.let { destroy(serviceClass(app, it)) }
        }
    }

    /**
     * Answers each activity started for a result (e.g. the VPN permission dialog) with RESULT_OK.
     * An allowed VPN consent is remembered: VpnService.prepare() returns null afterwards.
     */
    fun allowPermissionRequests(activity: Activity) {
        val shadow = shadowOf(activity)
        while (true) {
            val started = shadow.nextStartedActivityForResult ?: break
            val consent = VpnService.prepare(activity)
            if (consent != null && started.intent.filterEquals(consent)) ShadowVpnService.setPrepareResult(null)
            shadow.receiveResult(started.intent, Activity.RESULT_OK, null)
        }
    }

    /** Destroys the services still running (as Android would on process death) and forgets them. */
    fun reset() {
        live.values.forEach { runCatching { it.destroy() } }
        live.clear()
        startId = 1
    }

    private fun destroy(cls: Class<out Service>) {
        live.remove(cls)?.destroy()
    }

    @Suppress("UNCHECKED_CAST")
    private fun serviceClass(app: Application, name: String): Class<out Service> =
        Class.forName(name, true, app.classLoader) as Class<out Service>
}
