/*
 * Renders a promo-code activation screen with a back header and a card holding a text field, an
 * activate button and a status box. The typed code lives in local state. Activation hands the
 * trimmed code and siteId to the view model, whose promoMsg flow then drives both the status box
 * and navigation. When that message starts with "Успешно", a launched effect calls onActivated and
 * then clears the message. The status box picks error or success styling from the message's
 * prefix.
 */
package com.veldalin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldalin.ui.components.BeerGlassCard
import com.veldalin.ui.components.BeerScreenContainer
import com.veldalin.ui.components.PrimaryBeerButton
import com.veldalin.ui.components.rememberBeerHaptics
import com.veldalin.ui.theme.beerBorder
import com.veldalin.ui.theme.beerDanger
import com.veldalin.ui.theme.beerGreen
import com.veldalin.ui.theme.beerTextSec
import com.veldalin.viewmodel.MainViewModel

@Composable
fun PromoScreen(
    siteId: String,
    viewModel: MainViewModel,
    vibrationEnabled: Boolean,
    onBack: () -> Unit,
    onActivated: () -> Unit
) {
    // The returned haptic function is called at the start of each tap handler below, both for back
    // and for activate, with vibrationEnabled passed in when it is created.
    val haptic = rememberBeerHaptics(vibrationEnabled)
    // Held with plain remember, so the typed text survives recomposition but is reset when the
    // composable leaves the composition.
    var code by remember { mutableStateOf("") }
    // A null value means there is no status to show, and the box below is then omitted.
    val promoMsg by viewModel.promoMsg.collectAsState()

    // Keyed on promoMsg, so the effect restarts whenever the message changes. Only a prefix match
    // counts: a null message or any other text keeps the screen open. For example, a message
    // beginning "Успешно" calls onActivated first and then clearPromoMsg.
    LaunchedEffect(promoMsg) {
        if (promoMsg?.startsWith("Успешно") == true) {
            onActivated()
            viewModel.clearPromoMsg()
        }
    }

    BeerScreenContainer {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp)
        ) {
            // Header row with a circular back button on the left and a title filling the remaining
            // width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 38dp circle that acts as the back button; it runs haptic before onBack.
                Box(
                    Modifier
                        .size(38.dp)
                        .background(Color.White.copy(.07f), CircleShape)
                        .border(1.dp, Color.White.copy(.12f), CircleShape)
                        .clickable {
                            haptic()
                            onBack()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.White
                    )
                }
                // The end padding equals the 38dp back button width, which offsets it so the title
                // is centred across the whole row rather than just the space after the button.
                Text(
                    "Промокод",
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 38.dp),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(Modifier.height(18.dp))
            BeerGlassCard(Modifier.fillMaxWidth(), PaddingValues(20.dp)) {
                Column(Modifier.fillMaxWidth()) {
                    Text("Активируйте код", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Если код даёт подписку или скидку, изменения сразу применятся к аккаунту.",
                        modifier = Modifier.padding(top = 8.dp, bottom = 14.dp),
                        color = beerTextSec,
                        fontSize = 13.sp,
                        lineHeight = 19.sp
                    )
                    // Each keystroke replaces code with the field's full current text; there is no
                    // filtering or trimming here.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Промокод") },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            cursorColor = beerGreen,
                            focusedBorderColor = beerGreen,
                            unfocusedBorderColor = beerBorder
                        )
                    )
                    Spacer(Modifier.height(14.dp))
                    // Enabled only when code contains a non-whitespace character, so "   " leaves
                    // it disabled. The click handler repeats this check before calling the view
                    // model.
                    PrimaryBeerButton("Активировать", Modifier.fillMaxWidth(), enabled = code.isNotBlank()) {
                        haptic()
                        if (code.isNotBlank()) {
                            // Surrounding whitespace is stripped, so "  ABC " is sent as "ABC".
                            // The completion callback ignores both of its arguments and always
                            // calls onBack.
                            viewModel.activatePromo(siteId, code.trim()) { _, _ -> onBack() }
                        }
                    }
                    // Shown only while promoMsg is non-null, below a 12dp gap.
                    promoMsg?.let { msg ->
                        Spacer(Modifier.height(12.dp))
                        // Only the prefixes "Ошибка" and "Не" count as errors; any other text,
                        // success messages included, gets green styling. For example, "Не найден"
                        // is shown in red.
                        val isErr = msg.startsWith("Ошибка") || msg.startsWith("Не")
                        // The background, the border and the text colour below all switch together
                        // on isErr.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .background(
                                    Color(if (isErr) 0x22FF4B4B else 0x1A00E699),
                                    RoundedCornerShape(12.dp)
                                )
                                .border(
                                    1.dp,
                                    if (isErr) beerDanger else beerGreen,
                                    RoundedCornerShape(12.dp)
                                )
                                .padding(12.dp)
                        ) {
                            Text(
                                msg,
                                color = if (isErr) beerDanger else beerGreen,
                                fontSize = 14.sp,
                                lineHeight = 19.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
