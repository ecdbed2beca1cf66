/*
 * Draws the inside of the login button as a full-width, 40dp-high rounded bar. The fill and the
 * text depend only on the two flags fixed when the class is built. While isLoading is true, a
 * spinner and a connecting message take the label's place. Otherwise the label shows whether login
 * is currently possible.
 */
package com.a2t.gamedownloader.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.a2t.gamedownloader.ui.theme.AccentGradient
import com.a2t.gamedownloader.ui.theme.DarkBorder

/**
 * Composable content for the login button inside a [Box].
 */
class LoginButtonContent(
    private val canLogin: Boolean,
    private val isLoading: Boolean
) {
    @Composable
    operator fun invoke(scope: BoxScope, focused: Boolean) {
        // The bar is clipped before its background is drawn, and the background uses the same 8dp
        // shape, so the fill stays inside the rounded corners. When canLogin is true the fill is
        // AccentGradient; when it is false the fill is the flat DarkBorder colour.
        Box(
            modifier = Modifier.fillMaxWidth().height(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .then(
                    if (canLogin) Modifier.background(
                        AccentGradient,
                        RoundedCornerShape(8.dp)
                    )
                    else Modifier.background(DarkBorder, RoundedCornerShape(8.dp))
                ),
            contentAlignment = Alignment.Center
        ) {
            // This check runs before canLogin is looked at. With isLoading true and canLogin true,
            // the gradient fill stays but the spinner row replaces the label.
            if (isLoading) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 16dp spinner with a 2dp stroke, the 6dp spacer and the 14sp text sit
                    // together in one vertically centred row inside the 40dp bar.
                    CircularProgressIndicator(
                        modifier = Modifier.width(16.dp).height(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        "Đang kết nối...",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            } else {
                // Outside loading, canLogin picks between the login prompt and the message asking
                // for the full code.
                Text(
                    text = if (canLogin) "Đăng nhập  (A)" else "Nhập đủ 8 số",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
