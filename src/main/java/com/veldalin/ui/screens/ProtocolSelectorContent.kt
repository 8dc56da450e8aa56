/*
 * Draws a scrollable single-choice list of protocol options, where each row shows a dot, a title
 * and an optional subtitle. The class holds the options, the chosen index and a callback. Invoking
 * it composes the list. A tap only reports the row's index through onSelect, so the highlight
 * moves only when the caller supplies a new selectedIndex.
 */
package com.veldalin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldalin.ui.theme.BeerGreen
import com.veldalin.ui.theme.BeerTextSec

/**
 * Its caller invokes it from a BoxScope content lambda. If selectedIndex is outside 0..lastIndex,
 * every row is drawn unselected.
 */
internal class ProtocolSelectorContent(
    private val options: List<ProtocolOption>,
    private val selectedIndex: Int,
    private val onSelect: (Int) -> Unit,
) {

    @Composable
    operator fun invoke(scope: BoxScope) {
        // The list's height is capped at 208 dp, and taller content scrolls inside that cap.
        // Shorter lists take only the height of their rows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 208.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Selection is decided by position alone, so two options with equal content are still
            // separate rows. An empty options list draws nothing.
            options.forEachIndexed { index, option ->
                val isSelected = index == selectedIndex
                // Keying remember on the index keeps one interaction source per row position
                // across recompositions.
                val optionInteraction = remember(index) { MutableInteractionSource() }
                // Clip comes before background and clickable, so the tint and the touch area
                // follow the rounded corners. Padding comes after clickable, so the padded space
                // is tappable as well. Because indication is null, no ripple is shown, and the
                // green tint is the only feedback.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            if (isSelected) BeerGreen.copy(alpha = 0.10f)
                            else Color.Transparent,
                        )
                        .clickable(
                            interactionSource = optionInteraction,
                            indication = null,
                        ) { onSelect(index) }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 10 dp dot is solid green when the row is selected and faint white
                    // otherwise.
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(
                                if (isSelected) BeerGreen
                                else Color.White.copy(alpha = 0.24f),
                            ),
                    )
                    Spacer(Modifier.width(10.dp))
                    // A weight of 1 gives the text column all the width that is left after the dot
                    // and the spacer.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                        Text(
                            option.title,
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // An empty or whitespace-only subtitle skips the second Text entirely, so
                        // the title is centered on its own.
                        if (option.subtitle.isNotBlank()) {
                            Text(
                                option.subtitle,
                                color = BeerTextSec,
                                fontSize = 11.sp,
                                modifier = Modifier.padding(top = 2.dp),
                            )
                        }
                    }
                }
                // A divider follows every row except the last, so three options get two dividers.
                if (index != options.lastIndex) {
                    HorizontalDivider(color = Color.White.copy(alpha = 0.06f))
                }
            }
        }
    }
}
