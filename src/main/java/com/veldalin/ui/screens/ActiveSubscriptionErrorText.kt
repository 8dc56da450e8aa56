/*
 * Shows the message of a VPN error state as small danger-coloured text inside a box layout.
 */
package com.veldalin.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import com.veldalin.ui.theme.beerDanger
import com.veldalin.viewmodel.VpnState

internal class ActiveSubscriptionErrorText(private val vpnState: State<VpnState>) {
    @Composable
    fun BoxScope.Content() {
        // The cast throws unless the current state is VpnState.Error, so this must be composed
        // only in that state.
        Text(text = (vpnState.value as VpnState.Error).msg, color = beerDanger, fontSize = 12.sp, lineHeight = 18.sp)
    }
}
