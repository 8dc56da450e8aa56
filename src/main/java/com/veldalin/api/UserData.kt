/*
 * Holds an account snapshot with expiry text, access keys, balance and traffic figures; only
 * siteId, tgId and subscriptionUrl may be null.
 */
package com.veldalin.api

data class UserData(
    val active: Boolean,
    val expiresAt: String,
    val accessKeys: List<String>,
    val balance: Int,
    val trafficUsedGb: Double,
    val trafficTotalGb: Double,
    val isUnlimited: Boolean,
    val username: String,
    val siteId: String?,
    val tgId: Long?,
    val subscriptionUrl: String?,
)
