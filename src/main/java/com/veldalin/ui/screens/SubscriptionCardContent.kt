/*
 * Shows a subscription card's headline and description text for the given user data. The texts
 * depend on whether the data has loaded and whether the subscription is active and unlimited.
 * Being a BoxScope extension, it can only be called inside a Box.
 */
package com.veldalin.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldalin.api.UserData
import com.veldalin.ui.theme.beerTextSec

@Composable
internal fun BoxScope.SubscriptionCardContent(userData: UserData?) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Null data and an inactive subscription get the same pick-a-plan headline, so while data
        // is still loading the headline reads as if there is no subscription.
        val title = if (userData == null || !userData.active) "Подберите подписку" else "Подписка активна"
        Text(
            text = title,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        // Order matters: null is checked first so later branches can read userData, and unlimited
        // comes before plain active, so an active unlimited user never sees an expiry date.
        val description = when {
            userData == null -> "Данные аккаунта ещё загружаются."
            userData.active && userData.isUnlimited -> "Безлимитный доступ включён."
            // expiresAt is added through plain string concatenation, so it appears in whatever
            // string form that value has, with no formatting.
            userData.active -> "Подписка активна до " + userData.expiresAt + "."
            else -> "После активации тарифа здесь появится информация по подписке."
        }
        Text(
            text = description,
            modifier = Modifier.padding(top = 10.dp),
            color = beerTextSec,
            fontSize = 14.sp,
            lineHeight = 22.sp
        )
    }
}
