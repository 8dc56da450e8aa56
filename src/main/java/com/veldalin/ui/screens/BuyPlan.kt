package com.veldalin.ui.screens

/**
 * Visible only in this file; popular is false unless a plan passes true.
 */
private data class BuyPlan(val key: String, val name: String, val gb: Int, val price: Int, val popular: Boolean = false, val desc: String)
