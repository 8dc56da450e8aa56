/*
 * Pairs a success flag with a message that may be null.
 */
package com.veldalin.api

data class SimpleResult(val success: Boolean, val msg: String?)
