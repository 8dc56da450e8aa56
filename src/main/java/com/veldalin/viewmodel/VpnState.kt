/*
 * Closed set of connection states; only Error carries a message.
 */
package com.veldalin.viewmodel

sealed class VpnState {
    object Disconnected : VpnState()
    object Connecting   : VpnState()
    object Connected    : VpnState()
    data class Error(val msg: String) : VpnState()
}
