/*
 * Shows a numpad key's text in bold white, sized by the text's length.
 */
package com.a2t.gamedownloader.ui.screen

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Composable content for a numpad key label.
 */
class NumpadKeyLabel(
    private val key: String
) {
    @Composable
    operator fun invoke(scope: BoxScope, focused: Boolean) {
        // A single-character key such as a digit is drawn at 15sp; any key text longer than one
        // character drops to 12sp.
        Text(
            text = key,
            color = Color.White,
            fontSize = if (key.length > 1) 12.sp else 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
