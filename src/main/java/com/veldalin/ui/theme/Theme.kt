/*
 * Wires the palette into a Material 3 dark colour scheme and applies it through VeldaLinTheme.
 * Composables inside it read these roles from MaterialTheme.colorScheme.
 */
package com.veldalin.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The palette's other spelling, used by some screens; each points at Color.kt's colour.
val beerBg = BeerBg
val beerCardBg = BeerCardBg
val beerBorder = BeerBorder
val beerGreen = BeerGreen
val beerDanger = BeerDanger
val beerTextSec = BeerTextSec

/**
 * secondary takes beerPrimary, a different green from primary's BeerGreen; the on-colours use the
 * dark background so text stays readable on both greens.
 */
private val VeldaLinColors = darkColorScheme(
    primary = BeerGreen,
    onPrimary = BeerBg,
    secondary = beerPrimary,
    onSecondary = BeerBg,
    background = BeerBg,
    onBackground = Color.White,
    surface = BeerCardBg,
    onSurface = Color.White,
    onSurfaceVariant = BeerTextSec,
    outline = BeerBorder,
    error = BeerDanger,
)

@Composable
fun VeldaLinTheme(content: @Composable () -> Unit) {
    // Only the colour scheme is set, so typography and shapes keep Material's defaults.
    MaterialTheme(colorScheme = VeldaLinColors, content = content)
}
