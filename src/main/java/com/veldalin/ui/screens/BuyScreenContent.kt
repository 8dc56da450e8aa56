/*
 * Draws the plan-picker part of a purchase screen as one Compose column: a title, an optional
 * trial card, a two-by-two grid of plan cards, an unlimited-plan card with its slider, and a
 * collapsible description. The caller owns the selection and visibility state and passes it in as
 * state holders. This code reads those holders to mark the selected card and writes them back from
 * click handlers. Each plan click fires the haptic callback, stores the card's index in
 * selectedIdx and collapses the description, so a newly chosen plan never opens with its info
 * already expanded.
 */
package com.veldalin.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldalin.ui.theme.beerGreen

/**
 * Fields that are MutableState holders are both read and written here, so changes made inside
 * Content reach the caller. The isUnlimited, selectedPlan and sliderDiscount fields are plain
 * values, so the content reflects their changes only when it is built again with new values.
 */
class BuyScreenContent(
    val haptic: () -> Unit,
    val isUnlimited: Boolean,
    val selectedPlan: BuyPlan?,
    val trialStatus: MutableState<String>,
    val selectedIdx: MutableIntState,
    val showInfo: MutableState<Boolean>,
    val sliderDiscount: Int,
    val monthSlider: MutableIntState,
    val animatedSliderValue: State<Float>,
) {
    /**
     * Content is an extension on BoxScope, so it can only be called from inside a Box. The column
     * itself takes the full width of that box.
     */
    @Composable
    fun BoxScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Выберите тариф",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(12.dp))

            // Trial plan (only if available)
            if (trialStatus.value == "available") {
                // The trial card appears only when trialStatus is exactly "available"; any other
                // string, including an empty one, hides it. Choosing it stores -1, an index that
                // no BUY_PLANS entry uses.
                TrialPlanCard(
                    selected = selectedIdx.intValue == -1,
                    onClick = {
                        haptic()
                        selectedIdx.intValue = -1
                        showInfo.value = false
                    },
                )
                Spacer(modifier = Modifier.height(10.dp))
            }

            // 2x2 grid using split rows inside weight(1f) columns
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each of the two columns has weight 1f, so they split the row width equally after
                // the 10dp gap. The left column holds plans 0 and 2 and the right column holds 1
                // and 3, so the cards read 0, 1 on top and 2, 3 below. Because the columns are
                // measured separately, cards that sit side by side line up only when their heights
                // match.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    for (index in listOf(0, 2)) {
                        val plan = BUY_PLANS[index]
                        BuyPlanCard(
                            plan = plan,
                            selected = selectedIdx.intValue == index,
                            onClick = {
                                haptic()
                                selectedIdx.intValue = index
                                showInfo.value = false
                            },
                        )
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    for (index in listOf(1, 3)) {
                        val plan = BUY_PLANS[index]
                        BuyPlanCard(
                            plan = plan,
                            selected = selectedIdx.intValue == index,
                            onClick = {
                                haptic()
                                selectedIdx.intValue = index
                                showInfo.value = false
                            },
                        )
                    }
                }
            }
            // The unlimited card below uses BUY_PLANS[4], so the list needs at least five entries.
            Spacer(modifier = Modifier.height(8.dp))

            // Unlimited plan card
            UnlimitedPlanCard(
                plan = BUY_PLANS[4],
                selected = selectedIdx.intValue == 4,
                onClick = {
                    haptic()
                    selectedIdx.intValue = 4
                    showInfo.value = false
                },
            )

            // Slider shown for the unlimited plan
            AnimatedVisibility(visible = isUnlimited) {
                // The slider section slides in and out as isUnlimited changes. It receives the
                // month slider state to write and the animated value to display.
                BuyScreenSliderSection(sliderDiscount, monthSlider, animatedSliderValue)
            }

            // Collapsible info
            val infoText =
                when {
                    // Index -1 gets the fixed trial text. Any other index falls back to
                    // selectedPlan's desc, so a null plan or a null desc gives null, and the
                    // toggle row below is hidden.
                    selectedIdx.intValue == -1 -> "Пробный период поможет оценить скорость и подобрать подходящий тариф."
                    else -> selectedPlan?.desc
                }
            if (infoText != null) {
                Spacer(modifier = Modifier.height(10.dp))
                // The interaction source is remembered so that recomposition does not replace it.
                // Setting indication to null removes the press ripple from the toggle row.
                val infoClick = remember { MutableInteractionSource() }
                Row(
                    modifier =
                        Modifier
                            .clickable(
                                interactionSource = infoClick,
                                indication = null,
                                onClick = { showInfo.value = !showInfo.value },
                            ).padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The arrow glyph follows showInfo: it points down while the text is open and
                    // right while it is closed.
                    Text(
                        if (showInfo.value) "▾" else "▸",
                        color = beerGreen,
                        fontSize = 13.sp,
                    )
                    Text(
                        "О тарифе",
                        modifier = Modifier.padding(start = 6.dp),
                        color = beerGreen,
                        fontSize = 13.sp,
                    )
                }
                // The text expands only after the toggle row is tapped. Any later plan click
                // resets showInfo to false and collapses it again.
                AnimatedVisibility(visible = showInfo.value) {
                    BuyScreenInfoText(infoText)
                }
            }
        }
    }
}
