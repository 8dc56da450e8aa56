package com.veldalin.ui.screens

/**
 * popular is false unless a plan passes true.
 */
data class BuyPlan(val key: String, val name: String, val gb: Int, val price: Int, val popular: Boolean = false, val desc: String)
