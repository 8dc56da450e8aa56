/*
 * Draws a profile card as two stacked rows: an account row with an initial avatar, the username
 * and the site ID, and a balance row with the user's balance. Tapping the account row calls
 * haptic, then copies siteId to the given clipboard. Tapping the balance row calls haptic, then
 * onNavigateBalance. The caller owns both interaction sources, and with indication set to null
 * this code draws no ripple.
 */
package com.veldalin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldalin.api.UserData
import com.veldalin.ui.theme.beerGreen
import com.veldalin.ui.theme.beerTextSec

/**
 * Declared on BoxScope, so it must be called inside a Box content lambda, though the body uses no
 * BoxScope member.
 */
@Composable
fun BoxScope.ProfileCardContent(
    username: String, siteId: String, userData: UserData?,
    accountInteraction: MutableInteractionSource,
    balanceInteraction: MutableInteractionSource,
    onNavigateBalance: () -> Unit,
    haptic: () -> Unit,
    clipboard: ClipboardManager
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth()
                .background(Brush.linearGradient(listOf(Color(0x660A2C23), Color(0x4408231C))), RoundedCornerShape(16.dp))
                .border(1.dp, Color.White.copy(0.08f), RoundedCornerShape(16.dp))
                .clickable(interactionSource = accountInteraction, indication = null) { haptic(); clipboard.setText(AnnotatedString(siteId)) }
                .padding(10.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(56.dp).background(Brush.linearGradient(listOf(Color(0xFF18F0A3), Color(0xFF0CC986))), RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
                // Shows the first character of username in upper case, so "anna" gives "A". An
                // empty username gives "?".
                Text((username.firstOrNull()?.uppercaseChar()?.toString() ?: "?"), color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold)
            }
            // weight(1f) gives this column all width left after the 56 dp avatar and the 46 dp
            // icon box, which pushes the icon to the right edge.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(username, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("ID: $siteId", color = beerTextSec, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
            }
            Box(
                Modifier
                    .size(46.dp)
                    .background(Color(0x2200E699), RoundedCornerShape(14.dp))
                    .border(1.2f.dp, beerGreen.copy(0.26f), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no click handler or content description of its own, so taps on it
                // go to the row's handler.
                Icon(Icons.Rounded.ContentCopy, null, Modifier.size(19.dp), tint = Color.White)
            }
        }

        Spacer(Modifier.height(6.dp))

        Row(
            Modifier.fillMaxWidth()
                .background(Color(0x330D3A2D), RoundedCornerShape(18.dp))
                .border(1.dp, Color(0x3300E699), RoundedCornerShape(18.dp))
                .clickable(
                    interactionSource = balanceInteraction,
                    indication = null,
                    onClick = remember(haptic, onNavigateBalance) { { haptic(); onNavigateBalance() } }
                )
                .padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("Баланс аккаунта", color = beerTextSec, fontSize = 11.sp)
                // A null userData shows "0 ₽". Otherwise the balance is shown through string
                // templating, so 150 gives "150 ₽".
                Text("${userData?.balance ?: 0} ₽", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 3.dp))
            }
            Text("Открыть", color = beerGreen, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
