/*
 * Draws an explanatory caption in the secondary text colour, at 13sp with 19sp line height and a
 * 6dp gap above it. As an AnimatedVisibilityScope extension, it can only be called inside such a
 * scope.
 */
package com.veldalin.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldalin.ui.theme.beerTextSec

/** Поясняющий текст с верхним отступом. */
@Composable
internal fun AnimatedVisibilityScope.BuyScreenInfoText(infoText: String) {
    Text(
        text = infoText,
        modifier = Modifier.padding(top = 6.dp),
        color = beerTextSec,
        fontSize = 13.sp,
        lineHeight = 19.sp,
    )
}
