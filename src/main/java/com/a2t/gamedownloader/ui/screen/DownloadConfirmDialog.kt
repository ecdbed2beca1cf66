/*
 * Shows a modal dialog asking the user to confirm downloading one game, with its name and size,
 * plus cancel and download buttons. The caller owns the outcome through the two callbacks, which
 * the dialog only invokes and never follows with a close of its own. Gamepad confirm and cancel
 * keys are caught at the column level, and the download button gets initial focus after a short
 * delay.
 */
package com.a2t.gamedownloader.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.a2t.gamedownloader.data.model.Game
import com.a2t.gamedownloader.ui.component.GamepadFocusBox
import com.a2t.gamedownloader.ui.theme.DarkOnSurface
import com.a2t.gamedownloader.ui.theme.DarkSurface
import com.a2t.gamedownloader.util.GamepadUtils
import kotlinx.coroutines.delay

@Composable
fun DownloadConfirmDialog(
    game: Game,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val confirmFocus = remember { FocusRequester() }

    // Give the dialog a moment to attach before focusing the confirm button
    LaunchedEffect(game.url) {
        delay(80)
        // If the requester is not yet attached to a focusable node, Compose throws here; the catch
        // lets the dialog open without initial focus instead of crashing.
        try { confirmFocus.requestFocus() } catch (e: Exception) {}
    }

    // Back presses and taps outside the dialog route to onDismiss, the same path as the cancel
    // button and cancel key.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(12.dp),
            color = DarkSurface) {

            Column(
                Modifier
                    .padding(24.dp)
                    .onPreviewKeyEvent {
                        // Only key-down is handled, so one press fires a callback once; key-up and
                        // other types return false and pass on.
                        if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when {
                            // Returning true consumes the event so the focused button does not
                            // also act on it.
                            GamepadUtils.isConfirm(it.nativeKeyEvent.keyCode) -> { onConfirm(); true }
                            GamepadUtils.isCancel(it.nativeKeyEvent.keyCode) -> { onDismiss(); true }
                            else -> false
                        }
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Tải game", color = Color.White, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(12.dp))
                Text(
                    "Bạn muốn tải game này?\n\n${game.name}\n${game.sizeText}",
                    color = DarkOnSurface,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(20.dp))
                // End arrangement right-aligns the buttons, with cancel on the left and download
                // last.
                Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.Top) {
                    GamepadFocusBox(
                        onClick = onDismiss,
                        modifier = Modifier.padding(end = 8.dp),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text("HỦY", color = Color(0xFFBEC3CE))
                    }
                    GamepadFocusBox(
                        onClick = onConfirm,
                        modifier = Modifier.focusRequester(confirmFocus),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.KeyboardArrowDown,
                                null, tint = Color(0xFFBCAAA4), modifier = Modifier.padding(end = 6.dp))
                            Text("TẢI", color = Color.White)
                        }
                    }
                }
            }
        }
    }


}
