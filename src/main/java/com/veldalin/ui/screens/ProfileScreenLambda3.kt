package com.veldalin.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holds every argument of profileOptionRow so the row can be re-invoked later with identical
 * values, given only a Composer and a changed mask.
 */
class ProfileScreenLambda3(
    private val title: String,
    private val subtitle: String,
    private val icon: ImageVector,
    private val firstColor: Long,
    private val secondColor: Long,
    private val thirdColor: Long,
    private val onClick: () -> Unit,
    private val changedFlags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // changedFlags is the mask captured with the arguments, while changed comes from the
        // current call. Both are passed through untouched.
        profileOptionRow(title, subtitle, icon, firstColor, secondColor, thirdColor, onClick, changedFlags, composer, changed)
    }
}
