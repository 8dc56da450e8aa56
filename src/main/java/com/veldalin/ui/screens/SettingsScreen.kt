/*
 * Builds the settings screen as a single scrolling column of cards: a vibration toggle, a button
 * that asks the system to add the VeldaLin quick settings tile, a static protocol info card, and a
 * logout button. The vibration state is owned by the caller. The screen only reports the flipped
 * value through onVibrationChange and redraws when a new vibrationEnabled arrives. The only local
 * state is the logout dialog flag. The logout button raises that flag, and onLogout runs only
 * after the dialog's confirm button is pressed. The tile button hands the composition's context to
 * requestVeldaLinTile, which picks the system prompt or a fallback toast depending on the API
 * level.
 */
package com.veldalin.ui.screens

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldalin.R
import com.veldalin.ui.theme.beerBg
import com.veldalin.ui.theme.beerBorder
import com.veldalin.ui.theme.beerCardBg
import com.veldalin.ui.theme.beerDanger
import com.veldalin.ui.theme.beerGreen
import com.veldalin.ui.theme.beerTextSec
import com.veldalin.viewmodel.AuthViewModel
import com.veldalin.vpn.VeldaLinTileService

/**
 * Stateless apart from the dialog flag, so the caller must feed the updated vibrationEnabled back
 * in for the toggle's colors and label to change.
 */
@Composable
fun SettingsScreen(
    authViewModel: AuthViewModel,
    vibrationEnabled: Boolean,
    onVibrationChange: (Boolean) -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit
) {
    // Read during composition because a CompositionLocal cannot be read inside the onClick lambda,
    // which runs outside composition.
    val context = LocalContext.current
    // The remember call keeps the flag across recompositions. Setting it to true makes the
    // AlertDialog block after the Scaffold appear.
    var showLogoutDialog by remember { mutableStateOf(false) }

    // The Scaffold's padding is applied before verticalScroll so that scrolled content starts
    // below the top bar. The inner 16.dp is applied after the scroll, so it scrolls with the
    // cards.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("Настройки", color = Color.White, fontWeight = FontWeight.Bold)
                },
                navigationIcon = { SettingsScreenBackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = beerCardBg)
            )
        },
        containerColor = beerBg
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ── Вибрация ─────────────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(beerCardBg, RoundedCornerShape(14.dp))
                    .border(1.dp, beerBorder, RoundedCornerShape(14.dp))
                    .padding(20.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Title, subtitle and button stack top-to-bottom. The subtitle's bottom padding of
                // 14.dp provides the gap above the button.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "Вибрация при нажатии",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "Тактильный отклик при нажатии на кнопки",
                        modifier = Modifier.padding(top = 2.dp, bottom = 14.dp),
                        color = beerTextSec,
                        fontSize = 13.sp
                    )
                    // The click sends the opposite of the current value instead of tracking its
                    // own copy. For example, with vibrationEnabled = true the click calls
                    // onVibrationChange(false).
                    Button(
                        onClick = { onVibrationChange(!vibrationEnabled) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = if (vibrationEnabled)
                            ButtonDefaults.buttonColors(
                                containerColor = beerGreen,
                                contentColor = beerBg
                            )
                        else
                            ButtonDefaults.buttonColors(
                                containerColor = Color(0x26FF5050),
                                contentColor = Color(0xFFFF5050)
                            ),
                        border = if (!vibrationEnabled)
                            BorderStroke(1.dp, Color(0xFFFF5050))
                        else null
                    ) {
                        // The label is chosen only from vibrationEnabled, so it stays in sync with
                        // the colors chosen above.
                        VibrationStatusText(vibrationEnabled)
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // This card has the same shell as the vibration card: a 14.dp rounded background, a
            // 1.dp border and 20.dp inner padding.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(beerCardBg, RoundedCornerShape(14.dp))
                    .border(1.dp, beerBorder, RoundedCornerShape(14.dp))
                    .padding(20.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "Быстрое включение",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "Добавьте VeldaLin в шторку телефона, чтобы включать последний протокол без открытия приложения.",
                        modifier = Modifier.padding(top = 2.dp, bottom = 14.dp),
                        color = beerTextSec,
                        fontSize = 13.sp
                    )
                    // The click may show a system dialog or a toast. Neither result changes any
                    // state on this screen.
                    Button(
                        onClick = { requestVeldaLinTile(context) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White.copy(alpha = 0.07f),
                            contentColor = Color.White
                        ),
                        border = BorderStroke(1.dp, beerBorder)
                    ) {
                        Text("Добавить плитку VeldaLin")
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // ── Информация о протоколе ────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(beerCardBg, RoundedCornerShape(14.dp))
                    .border(1.dp, beerBorder, RoundedCornerShape(14.dp))
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // spacedBy(8.dp) spaces the label/value rows evenly without separate spacers.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The pairs are fixed strings and are not read from any configuration. Each
                    // pair is destructured into a label k and a value v.
                    listOf(
                        "Протокол" to "VLESS + XTLS-Reality",
                        "Ядро" to "Xray-core"
                    ).forEach { (k, v) ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(k, color = beerTextSec, fontSize = 14.sp)
                            Text(v, color = Color.White, fontSize = 14.sp)
                        }
                    }
                }
            }

            Spacer(Modifier.weight(1f))

            Spacer(Modifier.height(24.dp))

            // Выйти
            Button(
                onClick = { showLogoutDialog = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0x1AFF4B4B),
                    contentColor = beerDanger
                ),
                border = BorderStroke(1.dp, beerDanger)
            ) {
                Text("Выйти из аккаунта", fontWeight = FontWeight.Bold)
            }

            // Bottom spacer so the logout button does not sit flush against the end of the
            // scrolled content.
            Spacer(Modifier.height(16.dp))
        }
    }

    // Диалог подтверждения выхода
    if (showLogoutDialog) {
        // Declared outside the Scaffold and shown only while showLogoutDialog is true. Tapping
        // outside the dialog and pressing Отмена both just clear the flag.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            title = { Text("Выйти?", color = Color.White) },
            text = { Text("Вы уверены, что хотите выйти из аккаунта?", color = beerTextSec) },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog = false
                    onLogout()
                }) { Text("Выйти", color = beerDanger) }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) {
                    Text("Отмена", color = Color.White)
                }
            },
            containerColor = beerCardBg
        )
    }
}

/**
 * Asks the system to add the VeldaLin quick settings tile, and falls back to a long toast with
 * manual steps when the system prompt cannot be used.
 */
private fun requestVeldaLinTile(context: Context) {
    // requestAddTileService exists only from API 33 (TIRAMISU). Older devices skip straight to the
    // long toast at the end.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // A null manager on API 33+ also falls through to the same fallback toast.
        val statusBarManager = context.getSystemService(StatusBarManager::class.java)
        if (statusBarManager != null) {
            // The system receives the tile's service component, a label and an icon. The result
            // callback runs on context.mainExecutor, so the Toast below is shown on the main
            // thread.
            statusBarManager.requestAddTileService(
                ComponentName(context, VeldaLinTileService::class.java),
                context.getString(R.string.qs_tile_label),
                Icon.createWithResource(context, R.drawable.ic_qs_veldalin_tile),
                context.mainExecutor
            ) { result ->
                val message = when (result) {
                    StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ->
                        "Плитка VeldaLin добавлена"
                    StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED ->
                        "Плитка VeldaLin уже добавлена"
                    else ->
                        "Если окно не открылось, добавьте VeldaLin через редактирование шторки"
                }
                // A short toast is used because each message here is a single brief confirmation
                // or hint.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
            // Returning here prevents the fallback toast from also appearing once the system
            // request has been sent.
            return
        }
    }

    // Reached on pre-33 devices or when no StatusBarManager is available. LENGTH_LONG gives the
    // user time to read the multi-step instruction.
    Toast.makeText(
        context,
        "Откройте шторку, нажмите редактирование плиток и добавьте VeldaLin",
        Toast.LENGTH_LONG
    ).show()
}
