/*
 * Exposes the VPN connection state as a StateFlow and drives XrayVpnService through start and stop
 * intents. connect and connectAuto both go through connectSingle, which saves the key and either
 * starts the service at once or launches the system VPN permission dialog. The caller must then
 * report the dialog result through onVpnPermissionGranted or onVpnPermissionDenied. After each
 * start, a coroutine polls the service until it reports running or the attempts run out.
 */
package com.veldalin.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veldalin.vpn.AppVpnStateStore
import com.veldalin.vpn.XrayVpnService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VPNViewModel(application: Application) : AndroidViewModel(application) {

    private val _vpnState = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val vpnState: StateFlow<VpnState> = _vpnState.asStateFlow()

    /**
     * Saved before the permission dialog so onVpnPermissionGranted can start with the same key;
     * blank means there is nothing to start.
     */
    private var pendingKey: String = ""
    /**
     * Current polling coroutine; cancelled on each new connect and on disconnect so an old poll
     * cannot overwrite the state.
     */
    private var connectJob: Job? = null

    fun connect(
        context: Context,
        vpnKey: String,
        permLauncher: ActivityResultLauncher<Intent>
    ) {
        connectSingle(context, vpnKey, permLauncher)
    }

    fun connectAuto(
        context: Context,
        vpnKeys: List<String>,
        permLauncher: ActivityResultLauncher<Intent>
    ) {
        // Only the first non-blank key is used; an empty or all-blank list gives an empty string,
        // which connectSingle turns into an Error.
        val key = vpnKeys.firstOrNull { it.isNotBlank() }.orEmpty()
        connectSingle(context, key, permLauncher)
    }

    fun onVpnPermissionGranted(context: Context) {
        if (pendingKey.isNotBlank()) {
            startService(context, pendingKey)
        } else {
            _vpnState.value = VpnState.Error("Нет конфига для запуска VeldaLin.")
        }
    }

    fun onVpnPermissionDenied() {
        _vpnState.value = VpnState.Error("Разрешение на VPN не выдано.")
    }

    fun syncState(context: Context) {
        val active = XrayVpnService.isRunning() || AppVpnStateStore.isActive(context)
        _vpnState.value = if (active) VpnState.Connected else {
            // During a connect, a service that is not running yet leaves Connecting in place
            // instead of dropping to Disconnected.
            if (_vpnState.value is VpnState.Connecting) _vpnState.value else VpnState.Disconnected
        }
    }

    fun disconnect(context: Context) {
        // Cancelled first so the poll cannot set Connected after the user has disconnected.
        connectJob?.cancel()
        connectJob = null
        _vpnState.value = VpnState.Disconnected
        try {
            val intent = Intent(context, XrayVpnService::class.java).apply {
                action = XrayVpnService.ACTION_STOP
            }
            context.startVpnServiceCompat(intent)
        } catch (_: Exception) {
            // Фолбек — если startVpnServiceCompat упал
            try { context.stopService(Intent(context, XrayVpnService::class.java)) } catch (_: Exception) {}
        }
        // Cleared even if both stop attempts threw, so the stored flag no longer counts as active.
        AppVpnStateStore.setActive(context, false)
        pendingKey = ""
    }

    fun clearError() {
        _vpnState.value = VpnState.Disconnected
    }

    fun showError(message: String) {
        _vpnState.value = VpnState.Error(message)
    }

    private fun connectSingle(
        context: Context,
        vpnKey: String,
        permLauncher: ActivityResultLauncher<Intent>
    ) {
        val key = vpnKey.takeIf { it.isNotBlank() } ?: run {
            _vpnState.value = VpnState.Error("Нет VPN-конфига. Активируйте подписку.")
            return
        }

        connectJob?.cancel()
        connectJob = null
        pendingKey = key
        _vpnState.value = VpnState.Connecting

        // prepare returns null when permission is already held; otherwise the result comes back
        // through permLauncher.
        val permIntent = VpnService.prepare(context)
        if (permIntent != null) {
            permLauncher.launch(permIntent)
        } else {
            startService(context, key)
        }
    }

    private fun startService(context: Context, key: String) {
        try {
            val intent = Intent(context, XrayVpnService::class.java).apply {
                action = XrayVpnService.ACTION_START
                putExtra(XrayVpnService.EXTRA_KEY, key)
            }
            context.startVpnServiceCompat(intent)
            _vpnState.value = VpnState.Connecting

            // 14 checks at 300 ms give about 4.2 s before the final check below chooses between
            // Connected and Error.
            connectJob = viewModelScope.launch {
                // Опрос состояния сервиса: до 14 проверок с интервалом 300 мс
                repeat(14) {
                    delay(300)
                    if (XrayVpnService.isRunning() || AppVpnStateStore.isActive(context)) {
                        _vpnState.value = VpnState.Connected
                        return@launch
                    }
                }
                _vpnState.value = if (XrayVpnService.isRunning() || AppVpnStateStore.isActive(context)) {
                    VpnState.Connected
                } else {
                    // The service's own lastError is preferred over the generic message.
                    VpnState.Error(XrayVpnService.lastError ?: "Не удалось запустить VeldaLin.")
                }
            }
        } catch (e: Exception) {
            // Only exceptions from building or sending the intent land here; a start that fails
            // later shows up through the poll.
            _vpnState.value = VpnState.Error("Ошибка VeldaLin: ${e.message}")
        }
    }

    /**
     * On API 26 and above, start intents go through startForegroundService; below that, every
     * intent uses plain startService.
     */
    private fun Context.startVpnServiceCompat(intent: Intent) {
        // STOP запускается обычным startService, без startForegroundService.
        if (intent.action == XrayVpnService.ACTION_STOP) {
            startService(intent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }
}
