/*
 * Makes Compose boxes usable with a D-pad or gamepad. The highlight modifier draws an accent
 * border and a dark fill while an element is focused. GamepadFocusBox keeps its own focus flag and
 * applies that highlight from it. It sends each key press first to an optional caller handler and
 * then to a confirm-key check that calls onClick.
 */
package com.a2t.gamedownloader.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.a2t.gamedownloader.ui.theme.AccentBlue
import com.a2t.gamedownloader.util.GamepadUtils

/**
 * 포커스된 요소에 하이라이트(보더+배경)를 적용한다.
 * D-pad 포커스가 항상 눈에 띄도록 한다.
 */
fun Modifier.gamepadFocusHighlight(
    focused: Boolean,
    shape: RoundedCornerShape = RoundedCornerShape(8.dp),
): Modifier = if (focused) {
    this
        .border(2.dp, AccentBlue, shape)
        .background(Color(0xFF1A2A3A), shape)
} else {
    this
}

/**
 * Box + clickable + onFocusChanged를 하나로 합친 컴포넌트.
 * D-pad 포커스를 지원하며 포커스 시 accent 보더 + 어두운 배경으로 표시한다.
 */
@Composable
fun GamepadFocusBox(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: RoundedCornerShape = RoundedCornerShape(8.dp),
    onKeyDown: ((keyCode: Int) -> Boolean)? = null,
    content: @Composable BoxScope.(isFocused: Boolean) -> Unit,
) {
    // Only onFocusChanged writes this flag; both the highlight and the content lambda read it.
    var focused by remember { mutableStateOf(false) }

    val clickModifier = if (enabled) Modifier.clickable { onClick() } else Modifier

    // Keyed on the callbacks and enabled so the handler never calls outdated lambdas.
    val keyHandler = remember(onKeyDown, enabled, onClick) {
        { event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown) {
                // Key-up events pass through unhandled, so one press confirms only once on its
                // key-down.
                false
            } else {
                val kc = event.nativeKeyEvent.keyCode
                when {
                    // The caller's handler runs first, even when disabled; returning true consumes
                    // the key and skips the confirm check.
                    onKeyDown?.invoke(kc) == true -> true
                    GamepadUtils.isConfirm(kc) && enabled -> { onClick(); true }
                    else -> false
                }
            }
        }
    }

    // onFocusChanged sits before focusable so it observes that focusable's state.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .gamepadFocusHighlight(focused, shape)
            .clip(shape)
            .then(clickModifier)
            .onFocusChanged { focused = it.isFocused }
            .focusable(enabled = enabled)
            .onKeyEvent(keyHandler),
    ) {
        content(focused)
    }
}
