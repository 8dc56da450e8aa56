/*
 * Shows a semibold label for the vibration setting's on/off state; being a RowScope extension, it
 * can only be called inside a Row.
 */
package com.veldalin.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.VibrationStatusText(vibrationEnabled: Boolean) {
    // True shows the "on" text and false shows the "off" text.
    val status = if (vibrationEnabled) "Включено" else "Выключено"
    Text(
        text = status,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}
