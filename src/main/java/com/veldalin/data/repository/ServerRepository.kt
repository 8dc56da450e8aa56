package com.veldalin.data.repository

import com.veldalin.api.VeldaLinApi

object ServerRepository {

    /**
     * Creates a subscription code as the admin identified by adminTgId. Whole days go as days;
     * anything with hours goes as hours. The result holds the created code's name.
     */
    suspend fun createSubscriptionCode(
        adminTgId: Long,
        name: String,
        maxUses: Int,
        durationDays: Int,
        durationHours: Int,
        trafficGb: Int,
    ): Result<String> {
        val (value, unit) = if (durationHours == 0) durationDays to "d" else durationDays * 24 + durationHours to "h"
        return VeldaLinApi.adminCreateCode(adminTgId.toString(), name, maxUses, value, unit, trafficGb)
            .mapCatching { if (it.success) name else throw IllegalStateException(it.msg ?: "Ошибка") }
    }
}
