/*
 * Builds the profile menu: an account card, then tappable rows that each play the haptic callback
 * and hand a route string to onNavigate, or call the view model to cancel the subscription.
 * ProfileScreen fetches the unread support count once per siteId and uses it to pick the support
 * row's subtitle. It shows the admin row and the cancel row only when their conditions hold at
 * composition time. profileOptionRow draws one row from plain ARGB Long colours, so callers pass
 * raw literals instead of Color objects.
 */
package com.veldalin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldalin.api.UserData
import com.veldalin.api.VeldaLinApi
import com.veldalin.ui.components.BeerGlassCard
import com.veldalin.ui.components.BeerScreenContainer
import com.veldalin.ui.components.rememberBeerHaptics
import com.veldalin.viewmodel.AuthViewModel
import com.veldalin.viewmodel.MainViewModel

/** The menu: account card, then a row for each place the app offers. onNavigate takes a route. */
@Composable
fun ProfileScreen(
    username: String,
    siteId: String,
    userData: UserData?,
    authViewModel: AuthViewModel,
    mainViewModel: MainViewModel,
    vibrationEnabled: Boolean,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    // haptic is a callback built from the vibration setting; every tap handler below calls it
    // before its own action.
    val haptic = rememberBeerHaptics(vibrationEnabled)
    val clipboard = LocalClipboardManager.current
    // The count starts at 0 and only a successful fetch changes it, so a failed request leaves the
    // support row on its default subtitle.
    var unread by remember { mutableIntStateOf(0) }
    // Keyed on siteId, the fetch reruns if the account changes and is cancelled when the screen
    // leaves composition.
    LaunchedEffect(siteId) { VeldaLinApi.getSupportUnread(siteId).onSuccess { unread = it } }
    // 0xFF00E699 is larger than Int.MAX_VALUE, so Kotlin already types it as Long, which matches
    // profileOptionRow's parameters.
    val green = 0xFF00E699
    // 0x2200E699 fits in an Int, so the explicit L is needed to make it a Long; the 0x22 alpha
    // makes the icon background a faint tint.
    val greenBg = 0x2200E699L
    val white = 0xFFFFFFFF

    // Back plays the haptic before leaving, the same way every row does.
    TitledScreen("Профиль", onBack = { haptic(); onBack() }) {
        BeerGlassCard(Modifier.fillMaxWidth()) {
            // Tapping the balance inside the card routes to "balance"; the two remembered
            // interaction sources survive recomposition.
            ProfileCardContent(
                username, siteId, userData,
                remember { MutableInteractionSource() }, remember { MutableInteractionSource() },
                onNavigateBalance = { onNavigate("balance") }, haptic = haptic, clipboard = clipboard,
            )
        }
        profileOptionRow("Подключить другие устройства", "Приложения и ключи", Icons.Rounded.Devices, green, greenBg, white) {
            haptic(); onNavigate("connect")
        }
        // Example: unread = 3 gives "Новых сообщений: 3"; unread = 0 falls back to "Напишите нам".
        profileOptionRow(
            "Поддержка", if (unread > 0) "Новых сообщений: $unread" else "Напишите нам",
            Icons.Rounded.SupportAgent, green, greenBg, white,
        ) { haptic(); onNavigate("support") }
        profileOptionRow("Настройки", "Вибрация, плитка, выход", Icons.Rounded.Settings, green, greenBg, white) {
            haptic(); onNavigate("settings")
        }
        // isAdmin() is re-read on each recomposition, so the row appears or disappears with the
        // view model's answer.
        if (authViewModel.isAdmin()) {
            profileOptionRow("Админка", "Коды подписки", Icons.Rounded.AdminPanelSettings, green, greenBg, white) {
                haptic(); onNavigate("admin")
            }
        }
        // A null userData hides this row, as does an inactive one. Once cancelSubscription makes
        // the account inactive and userData is updated, the row disappears.
        if (userData?.active == true) {
            // Red replaces green for the tint and the title; the background again needs the L
            // suffix to be a Long.
            profileOptionRow("Отменить подписку", "Доступ закончится сразу", Icons.Rounded.Cancel, 0xFFFF4B4B, 0x22FF4B4BL, 0xFFFF4B4B) {
                haptic(); mainViewModel.cancelSubscription(siteId)
            }
        }
    }
}

/** A menu row; the colours are ARGB. */
@Composable
fun profileOptionRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    iconTint: Long,
    iconBackground: Long,
    titleColor: Long,
    onClick: () -> Unit,
) {
    // One shape is shared by the fill and the border so their corners line up.
    val shape = RoundedCornerShape(18.dp)
    // Modifier order matters: fill and border are drawn at the outer edge, and clickable comes
    // before padding, so the whole row including its padding takes taps.
    Row(
        Modifier.fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), shape)
            .border(1.dp, Color.White.copy(alpha = 0.08f), shape)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Color(Long) reads the value as 0xAARRGGBB, so every colour argument must carry its alpha
        // byte.
        Box(Modifier.size(40.dp).background(Color(iconBackground), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            // The icon has no description because the title and subtitle next to it already label
            // the row.
            Icon(icon, contentDescription = null, tint = Color(iconTint))
        }
        // weight(1f) gives the text all the width the 40 dp icon box leaves.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, color = Color(titleColor), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        }
    }
}
