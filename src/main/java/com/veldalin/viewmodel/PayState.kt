/*
 * Closed set of payment states; PendingPayment holds a url and label, Error a message.
 */
package com.veldalin.viewmodel

sealed class PayState {
    object Idle   : PayState()
    object Loading : PayState()
    data class PendingPayment(val url: String, val label: String) : PayState()
    object Success : PayState()
    data class Error(val msg: String) : PayState()
}
