/*
 * Renders a connection guide for the user's subscription inside a scaffold with a back arrow that
 * calls onBack. When there is no user data, the subscription is inactive or there are no access
 * keys, the screen shows only a placeholder. Otherwise it shows three steps: cards with links to
 * client apps, one tappable box per access key that copies the full key to the clipboard, and an
 * instruction card with no button. ConnectScreen builds the layout and passes headings to
 * SectionTitle and cards to ConnectStep, handing down the Context so a card's button can launch a
 * link.
 */
package com.veldalin.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldalin.api.UserData
import com.veldalin.ui.theme.beerBg
import com.veldalin.ui.theme.beerCardBg
import com.veldalin.ui.theme.beerGreen
import com.veldalin.ui.theme.beerTextSec

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectScreen(
    userData: UserData?,
    onBack: () -> Unit
) {
    // Read once per composition and passed down, so ConnectStep needs no composition-local lookup
    // of its own.
    val context = LocalContext.current
    // Captured here because the clickable lambda below runs outside composition, where
    // CompositionLocals cannot be read.
    val clipboard = LocalClipboardManager.current

    // Scaffold padding is applied before verticalScroll so content starts below the top bar, while
    // the inner 16dp sits inside the scrolling area and scrolls with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Подключение") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←", fontSize = 20.sp, modifier = Modifier.padding(horizontal = 8.dp)) } },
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
        ) {
            // Any one of the three conditions shows the placeholder. Past this check the compiler
            // treats userData as non-null, so accessKeys is read directly below.
            if (userData == null || !userData.active || userData.accessKeys.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("😕", fontSize = 48.sp)
                        Spacer(Modifier.height(12.dp))
                        Text("Нет активной подписки", color = beerTextSec, fontSize = 16.sp)
                    }
                }
                // Returns from the Column content lambda only, so the scaffold and top bar still
                // render, but none of the steps do.
                return@Column
            }

            // ── Шаг 1 ──────────────────────────────────────────────────────
            SectionTitle("Шаг 1: Установите приложение")

            // Each emoji here is two UTF-16 chars long, so ConnectStep draws it at the larger 20sp
            // size.
            ConnectStep(
                number = "📱",
                title = "Android",
                description = "Установите v2RayTun из Google Play",
                buttonLabel = "Google Play",
                url = "https://play.google.com/store/apps/details?id=com.v2raytun.android",
                context = context
            )
            Spacer(Modifier.height(8.dp))
            ConnectStep(
                number = "🍎",
                title = "iOS / iPadOS",
                description = "Установите V2Box из App Store",
                buttonLabel = "App Store",
                url = "https://apps.apple.com/us/app/v2box-v2ray-client/id6446814690",
                context = context
            )
            Spacer(Modifier.height(8.dp))
            ConnectStep(
                number = "💻",
                title = "Windows / Mac",
                description = "Установите Hiddify",
                buttonLabel = "Скачать",
                url = "https://github.com/hiddify/hiddify-app/releases/latest",
                context = context
            )

            Spacer(Modifier.height(20.dp))

            // ── Шаг 2 ──────────────────────────────────────────────────────
            SectionTitle("Шаг 2: Скопируйте ключ")

            // Emits one card, one optional confirmation line and one spacer per key, in list
            // order.
            for (key in userData.accessKeys) {
                // Remembered state inside a loop is matched by call position, so each key's flag
                // belongs to its index. Nothing resets it to false, so a box stays marked as
                // copied while this composition lives.
                var copied by remember { mutableStateOf(false) }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0x1A000000), RoundedCornerShape(12.dp))
                        .border(1.dp, if (copied) beerGreen else Color(0x3300E699), RoundedCornerShape(12.dp))
                        .clickable {
                            // The whole key is copied, not the shortened text shown in the box.
                            clipboard.setText(AnnotatedString(key))
                            // Writing the state recomposes the card: the border turns green, the
                            // icon changes to a check mark and the confirmation line appears.
                            copied = true
                        }
                        .padding(14.dp)
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The ellipsis is always added. A 120-char key shows its first 55 chars
                        // plus "...", and a 30-char key shows in full, also followed by "...".
                        Text(
                            text = key.take(55) + "...",
                            color = beerGreen,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.weight(1f)
                        )
                        // Weight on the key text leaves this icon its natural width at the row's
                        // end, so long keys cannot push it off screen.
                        Text(text = if (copied) "✓" else "📋", fontSize = 18.sp, modifier = Modifier.padding(start = 8.dp), color = if (copied) beerGreen else beerTextSec)
                    }
                }
                // Shown under this key's box only, since each iteration reads its own copied flag.
                if (copied) {
                    Text(
                        "  Ключ скопирован!",
                        color = beerGreen,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                Spacer(Modifier.height(8.dp))
            }

            Spacer(Modifier.height(20.dp))

            // ── Шаг 3 ──────────────────────────────────────────────────────
            SectionTitle("Шаг 3: Добавьте конфигурацию")

            // Passing null for both buttonLabel and url makes ConnectStep leave out the button, so
            // this card is text only.
            ConnectStep(
                number = "3",
                title = "Импорт в приложение",
                description = "В приложении нажмите кнопку + и выберите «Импорт из буфера обмена». Конфигурация загрузится автоматически.",
                buttonLabel = null,
                url = null,
                context = context
            )

            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Draws a bold, green, slightly letter-spaced step heading with 10dp below it to separate it from
 * the cards that follow.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = beerGreen,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp,
        modifier = Modifier.padding(bottom = 10.dp)
    )
}

/**
 * Draws one instruction card: a round green badge holding number, then title and description. A
 * link button appears only when both buttonLabel and url are given, and tapping it sends url to
 * the system as a view intent through context.
 */
@Composable
private fun ConnectStep(
    number: String,
    title: String,
    description: String,
    buttonLabel: String?,
    url: String?,
    context: Context
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x0A00E699), RoundedCornerShape(14.dp))
            .border(1.dp, Color(0x2600E699), RoundedCornerShape(14.dp))
            .padding(16.dp)
    ) {
        // The text column takes weight 1f, so it fills the width left after the 40dp badge and the
        // 16dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Иконка
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(beerGreen, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Single-digit badges use 18sp and everything else uses 20sp. "3" is one digit and
                // gets 18sp, while each emoji passed in is a two-char surrogate pair and gets
                // 20sp.
                Text(number, color = beerBg, fontSize = if (number.length == 1 && number[0].isDigit()) 18.sp else 20.sp, fontWeight = FontWeight.Bold)
            }

            Column(Modifier.weight(1f)) {
                Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(description, color = beerTextSec, fontSize = 13.sp, lineHeight = 18.sp)

                // Both values must be present. If either is null, the button and its spacer are
                // both left out.
                if (buttonLabel != null && url != null) {
                    Spacer(Modifier.height(10.dp))
                    // The url is handed to the system as an ACTION_VIEW intent, so whichever
                    // installed app handles that link opens it; with none, the tap does nothing.
                    Button(
                        onClick = {
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                        },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0x1A00E699),
                            contentColor = beerGreen
                        ),
                        border = BorderStroke(1.dp, Color(0x4D00E699)),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
                    ) {
                        // The compiler treats buttonLabel as non-null inside the guarded block, so
                        // it can be passed straight to Text.
                        Text(buttonLabel, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}
