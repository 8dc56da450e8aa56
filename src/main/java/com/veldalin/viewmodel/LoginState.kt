/*
 * Closed set of login states; WaitingTg carries a token and botUrl, Error a message.
 */
package com.veldalin.viewmodel

sealed class LoginState {
    object Idle         : LoginState()
    object Loading      : LoginState()
    data class WaitingTg(val token: String, val botUrl: String) : LoginState()
    object Success      : LoginState()
    data class Error(val msg: String)                            : LoginState()
}
