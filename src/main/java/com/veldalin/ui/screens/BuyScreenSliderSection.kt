/*
 * Renders a month picker: a row with an animated month pill and a discount pill, above a five-stop
 * slider. Dragging the slider writes the chosen month into monthSlider, and that value drives the
 * month pill's animation. The slider thumb is drawn from the caller's animatedSliderValue. The
 * discount arrives as its own parameter and is not derived here from the month.
 */
package com.veldalin.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldalin.ui.theme.beerGreen
import com.veldalin.ui.theme.beerPrimary

/**
 * Слайдер количества месяцев (0..4) с анимированными плашками месяца и скидки.
 */
@Composable
internal fun AnimatedVisibilityScope.BuyScreenSliderSection(
    sliderDiscount: Int,
    monthSlider: MutableIntState,
    animatedSliderValue: State<Float>,
) {
    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        Spacer(Modifier.height(14.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keyed on monthSlider.intValue, so each month change swaps the label. The new label
            // slides up from half its height below while fading in, and the old one slides up half
            // its height and fades out.
            AnimatedContent(
                targetState = monthSlider.intValue,
                transitionSpec = {
                    (slideInVertically { it / 2 } + fadeIn()) togetherWith
                            (slideOutVertically { -it / 2 } + fadeOut())
                },
                label = "month-pill",
            ) { month ->
                Text(
                    text = monthLabelFor(month),
                    color = beerPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .background(beerPrimary.copy(alpha = 0.10f), RoundedCornerShape(7.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }

            // Uses the default AnimatedContent transition. When disc is zero or negative the
            // content is empty, so the pill animates away rather than showing a zero discount.
            AnimatedContent(
                targetState = sliderDiscount,
                label = "discount-pill",
            ) { disc ->
                if (disc > 0) {
                    // The prefix is a minus sign, so a discount of 15 reads "−15%". This pill is
                    // outlined, while the month pill is filled.
                    Text(
                        text = "−$disc%",
                        color = beerGreen,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .border(1.dp, beerGreen, RoundedCornerShape(7.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // valueRange 0..4 with steps = 3 gives five stops, 0 through 4. Each change is truncated
        // to Int and clamped to 0..4 before it is stored; for example, 2.7f becomes 2. The thumb
        // position comes from animatedSliderValue rather than monthSlider, so it moves only as far
        // as the caller's state follows the month.
        Slider(
            value = animatedSliderValue.value,
            onValueChange = {
                monthSlider.intValue = it.toInt().coerceIn(0, 4)
            },
            valueRange = 0f..4f,
            steps = 3,
            colors = SliderDefaults.colors(
                thumbColor = beerGreen,
                activeTrackColor = beerGreen,
                inactiveTrackColor = Color.White.copy(alpha = 0.12f),
            ),
        )
    }
}
