/*
 * Draws a tappable label in a rounded box at least 48 dp tall, filled by state: the focus fill
 * when selected, the second panel colour when enabled, the plain panel colour when disabled.
 */
package com.DORVONO.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Touch button of the mobile cards: a disabled one stays drawn but ignores taps; a selected one is
 * highlighted.
 */
@Composable
fun MobileActionButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    // Selected is checked before enabled, so a disabled but selected button still gets the focus
    // fill. Clickable comes before padding, so the padded area takes taps too.
    Box(
        modifier
            .heightIn(min = 48.dp)
            .background(if (selected) DvFocusFill else if (enabled) DvPanel2 else DvPanel, RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // Only the text colour follows enabled; selected leaves it white.
        Text(label, color = if (enabled) Color.White else DvMuted, fontSize = 15.sp)
    }
}
