/*
 * Draws one game tile in a fixed 3:4 portrait box. It picks an image source from the game's
 * fields, or shows the name as text when there is none, then layers a dark bottom strip with name
 * and size, plus corner badges. Focus is tracked locally: onFocusChanged writes isFocused, which
 * turns on the gradient border and the top hint strip and hides both badges. Activation has two
 * paths that both call onClick: a key-down that GamepadUtils.isConfirm accepts, or an ordinary
 * click.
 */
package com.a2t.gamedownloader.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.a2t.gamedownloader.data.local.IconsDbRequest
import com.a2t.gamedownloader.data.model.Game
import com.a2t.gamedownloader.ui.theme.AccentBlue
import com.a2t.gamedownloader.ui.theme.AccentGradient
import com.a2t.gamedownloader.ui.theme.DarkOnSurfaceVariant
import com.a2t.gamedownloader.ui.theme.DarkSurface
import com.a2t.gamedownloader.ui.theme.VietHoaRed
import com.a2t.gamedownloader.util.GamepadUtils

/**
 * The caller's modifier is applied first in the chain, so any size or placement it sets wraps the
 * card's own aspect ratio, border and clip. iconsDbReadyVersion is used only inside the image
 * request built below.
 */
@Composable
fun GameCard(
    game: Game,
    iconsDbReadyVersion: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // isFocused is set only by the onFocusChanged callback. It is held with remember, not
    // rememberSaveable, so it starts as false again after a configuration change.
    var isFocused by remember { mutableStateOf(false) }

    // onFocusChanged must come before focusable in the chain to observe that node's focus. The
    // border is added only while focused, so the unfocused card has no outline at all.
    Box(
        modifier = modifier
            .aspectRatio(0.75f)
            .then(
                if (isFocused) Modifier.border(
                    2.5.dp,
                    AccentGradient,
                    RoundedCornerShape(6.dp)
                )
                else Modifier
            )
            .clip(RoundedCornerShape(6.dp))
            .background(DarkSurface)
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .onKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown) {
                    // Only key-down events are checked. Returning true consumes the event.
                    // Returning false lets other keys, and all key-up events, reach parent
                    // handlers such as directional focus navigation.
                    when {
                        // The raw Android key code is passed to GamepadUtils.isConfirm, which
                        // decides which buttons count as confirm.
                        GamepadUtils.isConfirm(keyEvent.nativeKeyEvent.keyCode) -> { onClick(); true }
                        else -> false
                    }
                } else false
            }
            .clickable(onClick = onClick)
    ) {
        // Ảnh: ưu tiên tra theo baseTitleId, sau đó dùng iconUrl
        val imageModel: Any? = when {
            // A non-empty baseTitleId wins even when iconUrl is also set. For example, with
            // baseTitleId empty and iconUrl non-empty, the URL string becomes the model. When both
            // are empty, imageModel is null and the text fallback is shown.
            game.baseTitleId.isNotEmpty() ->
                IconsDbRequest(game.baseTitleId, iconsDbReadyVersion)
            game.iconUrl.isNotEmpty() -> game.iconUrl
            else -> null
        }
        // The image fills and crops to the whole card, and everything declared after it in this
        // Box draws on top of it.
        if (imageModel != null) {
            AsyncImage(
                model = imageModel,
                contentDescription = game.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Không có icon: hiển thị text thay thế
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The fallback name uses a fixed dim colour and is capped at three lines. The
                // bottom strip repeats the name over it.
                Text(
                    text = game.name,
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = Color(0xFF3A4454)
                    ),
                    textAlign = TextAlign.Center,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(8.dp)
                )
            }
        }

        // Gradient bottom overlay + tên game + size
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color(0xAA000000),
                            Color(0xDD000000)
                        )
                    )
                )
                .padding(horizontal = 6.dp, vertical = 4.dp)
        ) {
            // The name and the size text share the BottomStart corner of the same Box. The 14.dp
            // bottom padding lifts the name above the size line; without it the two texts would
            // overlap.
            Text(
                text = game.name,
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(bottom = 14.dp)
            )
            Text(
                text = game.sizeText,
                color = DarkOnSurfaceVariant,
                fontSize = 9.sp,
                modifier = Modifier.align(Alignment.BottomStart)
            )
        }

        // "Nhấn A để tải" khi focused
        if (isFocused) {
            // The hint strip is drawn only while focused, across the top edge. That is where the
            // badges would sit, so the badges are hidden in the same state.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(Color(0xCC000000))
                    .padding(horizontal = 6.dp, vertical = 4.dp)
            ) {
                Text(
                    text = "🎮 Nhấn A để tải",
                    color = AccentBlue,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.Center)
                )
            }
        }

        // Badge Việt hóa — top left
        if (game.isVietHoa && !isFocused) {
            // Badges are declared last so they draw above the image and the overlays. This one
            // appears only when the game is flagged and the card is not focused.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .background(VietHoaRed)
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                Text("VIỆT HOÁ", color = Color.White, fontSize = 7.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Badge Mới — top right
        if (game.isNew && !isFocused) {
            // This badge follows the same rule as the other one, on the opposite top corner. Both
            // badges can show at once, one in each corner.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .background(AccentBlue)
                    .padding(horizontal = 5.dp, vertical = 2.dp)
            ) {
                Text("MỚI", color = Color.White, fontSize = 7.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
