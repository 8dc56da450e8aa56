package com.veldalin.ui.components

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldalin.ui.theme.BeerBg
import com.veldalin.ui.theme.BeerBorder
import com.veldalin.ui.theme.BeerCardBg
import com.veldalin.ui.theme.BeerGreen
import com.veldalin.ui.theme.BeerMuted

/** Full-screen background that every screen sits on. */
@Composable
fun BeerScreenContainer(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(BeerBg), content = content)
}

/** A translucent card with a thin border. */
@Composable
fun BeerGlassCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(20.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    Box(
        modifier.background(BeerCardBg.copy(alpha = 0.85f), shape).border(1.dp, BeerBorder, shape).padding(contentPadding),
        content = content,
    )
}

/** Placeholder logo: one solid circle with the app's name. */
@Composable
fun BeerLogo(size: Dp) {
    Box(Modifier.size(size).background(BeerGreen, CircleShape), contentAlignment = Alignment.Center) {
        Text("VeldaLin", color = BeerBg, fontSize = (size.value / 6).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun PrimaryBeerButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = BeerGreen,
            contentColor = BeerBg,
            disabledContainerColor = BeerCardBg,
            disabledContentColor = BeerMuted,
        ),
    ) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}

@Composable
fun SecondaryBeerButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, if (enabled) BeerGreen else BeerBorder),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White.copy(alpha = 0.05f),
            contentColor = Color.White,
            disabledContentColor = BeerMuted,
        ),
    ) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}

/** A click handler that gives a short vibration, only while vibration is enabled. */
@Composable
fun rememberBeerHaptics(vibrationEnabled: Boolean): () -> Unit {
    val context = LocalContext.current
    return remember(context, vibrationEnabled) { { if (vibrationEnabled) vibrateShort(context) } }
}

internal fun vibrateShort(context: Context) {
    context.getSystemService(Vibrator::class.java)
        ?.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
}
