/*
 * Wraps protocol selection as a function object that takes a list index, so a menu can use it as
 * an (Int) -> Unit callback. The lists, state holders, data store, view model and permission
 * launcher are captured once at construction. Each call passes them unchanged, with the index, to
 * the top-level selectProtocol function.
 */
package com.veldalin.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.veldalin.data.DataStoreManager
import com.veldalin.viewmodel.VPNViewModel
import com.veldalin.viewmodel.VpnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * vibrationEnabled is a plain Boolean fixed at construction. The MutableState fields are shared
 * holders, so selectProtocol can read and write their current values.
 */
internal class ProtocolSelectAction(
    private val displayOptions: List<ProtocolOption>, 
    private val context: Context, 
    private val scope: CoroutineScope,
    private val vibrationEnabled: Boolean, 
    private val vpnState: State<VpnState>,
    private val selectedKey: MutableState<String?>, 
    private val userChangedProtocol: MutableState<Boolean>,
    private val protocolSwitchJob: MutableState<Job?>, 
    private val dataStore: DataStoreManager,
    private val vpnViewModel: VPNViewModel, 
    private val protocolOptions: List<ProtocolOption>,
    private val permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val isProtocolMenuExpanded: MutableState<Boolean>
) : (Int) -> Unit {
    /**
     * The index is passed as the last argument without any bounds check here.
     */
    override fun invoke(index: Int) {
        selectProtocol(displayOptions, context, scope, vibrationEnabled, vpnState, selectedKey, userChangedProtocol, protocolSwitchJob, dataStore, vpnViewModel, protocolOptions, permissionLauncher, isProtocolMenuExpanded, index)
    }
}
