package com.veldalin.api

// Answers of the VeldaLin server as VeldaLinApi reads them; absent fields are null.

data class RegisterResult(val ok: Boolean, val siteId: String?, val username: String?, val error: String?)

data class LoginResult(val ok: Boolean, val siteId: String?, val username: String?, val tgId: Long?, val error: String?)

data class AuthTokenResult(val token: String)

data class AuthCheckResult(
    val ok: Boolean,
    val siteId: String?,
    val tgId: Long?,
    val tgName: String?,
    val username: String?,
    val needRegister: Boolean,
)

data class PaymentResult(val url: String?, val label: String?, val error: String?)

class PromoResult(
    val success: Boolean,
    val msg: String?,
    val codeType: String?,
    val date: String?,
    discounts: Map<String, Int?>?,
) {
    /** Discount percent by plan key; entries the server sent as null are left out. */
    val discounts: Map<String, Int>? = discounts?.mapNotNull { (plan, percent) -> percent?.let { plan to it } }?.toMap()
}
