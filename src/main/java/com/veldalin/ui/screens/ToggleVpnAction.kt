/*
 * Packages the VPN on/off action as a no-argument function object that can serve as a click
 * callback. Each call passes everything captured at construction, unchanged, to the top-level
 * toggleVpn function.
 */
package com.veldalin.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.veldalin.viewmodel.VPNViewModel
import com.veldalin.viewmodel.VpnState

/**
 * selectedProtocol and vibrationEnabled are values fixed at construction. selectedKey,
 * selectedProtocolKey, vpnState and isProtocolMenuExpanded are state holders, whose current values
 * are read when toggleVpn runs.
 */
internal class ToggleVpnAction(
    private val vpnViewModel: VPNViewModel,
    private val context: Context,
    private val selectedProtocol: ProtocolOption?,
    private val protocolOptions: List<ProtocolOption>,
    private val permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val vibrationEnabled: Boolean,
    private val isProtocolMenuExpanded: MutableState<Boolean>,
    private val vpnState: State<VpnState>,
    private val selectedKey: MutableState<String?>,
    private val displayOptions: List<ProtocolOption>,
    private val selectedProtocolKey: State<String?>
) : () -> Unit {
    override fun invoke() {
        toggleVpn(vpnViewModel, context, selectedProtocol, protocolOptions, permissionLauncher, vibrationEnabled, isProtocolMenuExpanded, vpnState, selectedKey, displayOptions, selectedProtocolKey)
    }
}
