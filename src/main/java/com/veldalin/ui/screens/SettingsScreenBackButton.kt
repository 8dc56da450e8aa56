/*
 * Renders an arrow-back icon button that calls the caller's onBack lambda when tapped, so the
 * caller decides what going back means.
 */
package com.veldalin.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun SettingsScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // A null content description gives screen readers no label for this icon.
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
    }
}
