/*
 * Calls VPNViewModel directly on the running activity to check its error rules. A blank key or an
 * all-blank key list is refused without starting anything. A consent grant that arrives after
 * disconnect has no key left to start. A service that fails to start passes its own error to the
 * view model. Service intents are counted from Robolectric's queue, and Host runs them where the
 * service itself must run.
 */
package com.veldalin

import androidx.activity.result.contract.ActivityResultContracts
import com.veldalin.host.Host
import com.veldalin.viewmodel.VPNViewModel
import com.veldalin.viewmodel.VpnState
import com.veldalin.vpn.XrayVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnViewModelRulesTest : AppTestBase() {

    /** Runs block on the app's own VPNViewModel, with a launcher for the VPN consent dialog. */
    private fun withViewModel(block: (MainActivity, VPNViewModel, androidx.activity.result.ActivityResultLauncher<android.content.Intent>) -> Unit) {
        launch()
        scenario!!.onActivity { a ->
            block(a, a.vpnViewModel, a.activityResultRegistry.register("t", ActivityResultContracts.StartActivityForResult()) {})
        }
    }

    @Test
    fun noKeyOrAGrantAfterDisconnectIsAnErrorAndStartsNothing() {
        val noConfig = VpnState.Error("Нет VPN-конфига. Активируйте подписку.")
        withViewModel { a, vm, launcher ->
            vm.connect(a, " ", launcher)
            assertEquals(noConfig, vm.vpnState.value)
            vm.clearError()
            vm.connectAuto(a, listOf("", "  "), launcher)
            assertEquals(noConfig, vm.vpnState.value)

            vm.connect(a, "vless://k@h1:443#K", launcher) // no consent yet: the dialog is asked for
            assertEquals(VpnState.Connecting, vm.vpnState.value)
            vm.disconnect(a)
            // The grant arrives after disconnect has dropped the pending key, so nothing can be
            // started.
            vm.onVpnPermissionGranted(a)
            assertEquals(VpnState.Error("Нет конфига для запуска VeldaLin."), vm.vpnState.value)
        }
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()
        // The stop from disconnect is the only intent sent; no start was ever queued.
        assertEquals(listOf(XrayVpnService.ACTION_STOP), started)
    }

    @Test
    fun aServiceThatFailsToStartEndsInItsOwnError() {
        // Consent counts as granted, so connect queues the start right away.
        ShadowVpnService.setPrepareResult(null)
        lateinit var vm: VPNViewModel
        withViewModel { a, model, launcher -> vm = model; model.connect(a, "vless://no-port", launcher) }
        Host.runStartedServices()
        // Running the start leaves the state at Connecting, because the key's failure is reported
        // asynchronously.
        assertEquals(VpnState.Connecting, vm.vpnState.value)
        // Fifteen steps of 300 ms advance 4.5 seconds in all, giving the failure time to reach the
        // view model.
        repeat(15) { advance(300) }
        val error = XrayVpnService.lastError.orEmpty()
        assertTrue(error, error.startsWith("Неверный ключ"))
        // The view model must report exactly the service's lastError text.
        assertEquals(VpnState.Error(error), vm.vpnState.value)
    }
}
