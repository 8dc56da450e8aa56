/*
 * Shows a centred notice that no subscription is active, with a title, an explanation and two
 * full-width buttons: one to buy a subscription and one to activate a promo code. Each button runs
 * the haptic callback first and then its navigation callback, so feedback comes before the screen
 * changes. The class only holds the three callbacks and provides the layout as a BoxScope
 * extension.
 */
package com.veldalin.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldalin.ui.components.PrimaryBeerButton
import com.veldalin.ui.components.SecondaryBeerButton
import com.veldalin.ui.theme.beerTextSec

/**
 * The caller supplies all three callbacks, and none of them runs until a button is pressed.
 */
internal class NoSubscriptionContent(
    private val haptic: () -> Unit, 
    private val onNavigateBuy: () -> Unit,
    private val onNavigatePromo: () -> Unit
) {
    @Composable
    fun BoxScope.Content() {
        // Children stack from the top and are centred horizontally across the full width.
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = "Подписка не активна", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            // The 20 dp bottom padding separates the description from the first button.
            Text(
                text = "Оформите подписку или активируйте промокод. Как только доступ появится, протоколы сразу загрузятся в приложение.",
                modifier = Modifier.padding(top = 10.dp, bottom = 20.dp),
                color = beerTextSec, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 20.sp
            )
            PrimaryBeerButton("Купить подписку", modifier = Modifier.fillMaxWidth(), onClick = { haptic(); onNavigateBuy()})
            // Puts a fixed 10 dp gap between the primary and secondary buttons.
            Spacer(modifier = Modifier.height(10.dp))
            SecondaryBeerButton("Активировать промокод", modifier = Modifier.fillMaxWidth(), onClick = { haptic(); onNavigatePromo()})
        }
    }
}
