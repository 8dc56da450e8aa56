package com.veldalin.ui.screens

import androidx.compose.runtime.Composer
import com.veldalin.api.UserData
import com.veldalin.data.DataStoreManager
import com.veldalin.viewmodel.VPNViewModel

// Restart lambda: re-invokes the main screen content with the captured arguments.
class MainScreenLambda(
    private val selectedKey: String, 
    private val userData: UserData?,
    private val hasSubscription: Boolean, 
    private val vibrationEnabled: Boolean, 
    private val vpnViewModel: VPNViewModel,
    private val dataStore: DataStoreManager, 
    private val isProtocolMenuExpanded: Boolean, 
    private val onBuy: () -> Unit,
    private val onPromo: () -> Unit, 
    private val onMenu: () -> Unit, 
    private val onRefresh: () -> Unit,
    private val onDismiss: () -> Unit, 
    private val `$changed`: Int, 
    private val `$changed1`: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Flags from the restart call go last, while the captured `$changed` and `$changed1` are
     * passed back unchanged, so the content is rerun with the arguments this lambda captured.
     */
    override fun invoke(composer: Composer?, flags: Int) {
        MainScreenContent(selectedKey, userData, hasSubscription, vibrationEnabled, vpnViewModel, dataStore, isProtocolMenuExpanded, onBuy, onPromo, onMenu, onRefresh, onDismiss, `$changed`, `$changed1`, composer, flags
        )
    }
}
