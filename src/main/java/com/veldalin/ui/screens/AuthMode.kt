/*
 * Names the four modes an authentication screen can take.
 */
package com.veldalin.ui.screens

enum class AuthMode { CHOOSE, LOGIN, REGISTER, WAITING_TG }
