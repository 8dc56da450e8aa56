package com.veldalin.ui.theme

import androidx.compose.ui.graphics.Color

// The VeldaLin palette. Theme.kt gives the other spelling that some screens use.
val BeerBg = Color(0xFF001F18)
val BeerCardBg = Color(0xFF0A2C23)
val BeerBorder = Color(0xFF1F4D40)
val BeerGreen = Color(0xFF00E699)
val BeerDanger = Color(0xFFFF4B4B)
val BeerMuted = Color(0xFF7F9C92)
val BeerTextSec = Color(0xFFA9C4BA)
val beerPrimary = Color(0xFF18F0A3)
