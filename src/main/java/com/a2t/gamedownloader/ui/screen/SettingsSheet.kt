/*
 * Shows a full-screen settings panel that loads the download folder and the concurrent-download
 * limit from AppPreferences flows and copies them into local edit state. Edits stay local until
 * Save writes both values back. A folder can also be picked with the system document-tree picker
 * and turned into a path by FolderPathResolver. A manual icons download is started through
 * IconsDbHelper, whose shared state, progress and message flows drive the button label, the
 * progress bar and the status text. Focus starts on the back button, and the slider takes D-pad
 * left/right while it is focused.
 */
package com.a2t.gamedownloader.ui.screen

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.a2t.gamedownloader.MainActivity
import com.a2t.gamedownloader.data.local.AppPreferences
import com.a2t.gamedownloader.data.local.IconsDbHelper
import com.a2t.gamedownloader.ui.component.GamepadFocusBox
import com.a2t.gamedownloader.ui.component.gamepadFocusHighlight
import com.a2t.gamedownloader.ui.theme.AccentBlue
import com.a2t.gamedownloader.ui.theme.AccentGreen
import com.a2t.gamedownloader.ui.theme.AccentRed
import com.a2t.gamedownloader.ui.theme.DarkBackground
import com.a2t.gamedownloader.ui.theme.DarkBorder
import com.a2t.gamedownloader.ui.theme.DarkInputBg
import com.a2t.gamedownloader.ui.theme.DarkOnSurfaceDim
import com.a2t.gamedownloader.ui.theme.DarkOnSurfaceVariant
import com.a2t.gamedownloader.util.FolderPathResolver
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Receives remainHuman only for display and passes serverUrl and authCode straight through to the
 * icons download; onClose is the only way the sheet itself exits.
 */
@Composable
fun SettingsSheet(
    prefs: AppPreferences,
    remainHuman: String,
    serverUrl: String,
    authCode: String,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Collection starts from "" and the default limit, so the sheet briefly shows those values
    // before the stored ones are emitted.
    val downloadDir by prefs.downloadDir.collectAsState(initial = "")
    val maxConcurrent by prefs.maxConcurrent.collectAsState(initial = AppPreferences.DEFAULT_MAX_CONCURRENT)
    val iconsProgress by IconsDbHelper.downloadProgress.collectAsState()
    val iconsState by IconsDbHelper.downloadState.collectAsState()
    val iconsMessage by IconsDbHelper.downloadMessage.collectAsState()

    // Keying remember on the stored value resets the edit buffer whenever the preference emits,
    // for example when "" is replaced by the real folder, and this discards any unsaved typing.
    var editDir by remember(downloadDir) { mutableStateOf(downloadDir) }
    var editConcurrent by remember(maxConcurrent) { mutableFloatStateOf(maxConcurrent.toFloat()) }
    // Drives the temporary confirmation text next to the Save button.
    var saved by remember { mutableStateOf(false) }
    var dirPickError by remember { mutableStateOf<String?>(null) }
    // Tracked by hand because the key handler below acts only while the slider holds focus.
    var sliderFocused by remember { mutableStateOf(false) }

    // Attached to the back button in the header, so gamepad focus has a defined starting point.
    val backFocus = remember { FocusRequester() }
    // Short delay so the back button is attached before it takes focus
    LaunchedEffect(Unit) { delay(80); try { backFocus.requestFocus() } catch (_: Exception) {} }

    // When the picker is cancelled, uri is null and nothing changes, including any error already
    // shown.
    val folderPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree(),
        onResult = { uri ->
            if (uri != null) {
                dirPickError = null
                try {
                    // Persisting read and write access keeps the grant after the app restarts. A
                    // failure here is ignored, and resolving the path is still attempted.
                    context.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                } catch (e: Exception) {
                }
                // Only the edit buffer changes; the folder is stored only when Save is pressed. If
                // no path can be resolved, the previous value is kept and an error line is shown
                // instead.
                val path = FolderPathResolver.fromTreeUri(context, uri)
                if (path != null) {
                    editDir = path
                } else {
                    dirPickError = "Không đọc được đường dẫn thư mục. Thử chọn thư mục trong bộ nhớ máy."
                }
            }
        }
    )


    // Success and error get their own colours, and every other state, including DOWNLOADING, falls
    // back to the dim variant.
    val iconsStatusColor = when (iconsState) {
        IconsDbHelper.DownloadState.SUCCESS  -> AccentGreen
        IconsDbHelper.DownloadState.ERROR    -> AccentRed
        else -> DarkOnSurfaceVariant
    }

    Column(
        modifier = Modifier.fillMaxSize().background(DarkBackground).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GamepadFocusBox(
                onClick = onClose,
                modifier = Modifier.focusRequester(backFocus),
                shape = RoundedCornerShape(8.dp)
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Quay lại",
                    tint = AccentBlue, modifier = Modifier.padding(8.dp).size(22.dp))
            }
            Spacer(Modifier.width(8.dp))
            Text("Cài đặt", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.weight(1f))
            Text("B: quay lại", color = DarkOnSurfaceDim, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(24.dp))

        Text("Thư mục tải về", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))

        // Uses 85% of the width, with the text field taking all space left after the picker
        // button.
        Row(
            modifier = Modifier.fillMaxWidth(0.85f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedTextField(
                value = editDir,
                onValueChange = { editDir = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Đường dẫn thư mục") },
                singleLine = true,
                shape = RoundedCornerShape(6.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = AccentBlue, unfocusedBorderColor = DarkBorder,
                    focusedContainerColor = DarkInputBg, unfocusedContainerColor = DarkInputBg
                )
            )
            // Clears the old error and asks for storage permission only when the context is
            // MainActivity; the safe cast skips that step otherwise. The picker is then opened
            // with no starting folder.
            GamepadFocusBox(onClick = {
                dirPickError = null
                (context as? MainActivity)?.requestStoragePermissionIfNeeded()
                folderPickerLauncher.launch(null)
            }, shape = RoundedCornerShape(8.dp)) {
                Icon(Icons.Default.FolderOpen, contentDescription = "Chọn thư mục",
                    tint = AccentBlue, modifier = Modifier.padding(8.dp).size(22.dp))
            }
        }
        // The error line appears only while dirPickError is non-null, and it is cleared again by a
        // successful pick or the next button press.
        dirPickError?.let {
            Spacer(Modifier.height(4.dp))
            Text(it, color = AccentRed, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(16.dp))

        Text("Tải đồng thời: ${editConcurrent.toInt()}  (←/→ điều chỉnh)",
            style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        // With valueRange 1..5 and steps = 3 there are three stops between the ends, so the thumb
        // snaps to 1, 2, 3, 4 or 5. This keeps toInt() in the label and on save exact.
        Slider(
            value = editConcurrent,
            onValueChange = { editConcurrent = it },
            modifier = Modifier
                .width(300.dp)
                .gamepadFocusHighlight(sliderFocused, RoundedCornerShape(8.dp))
                .onFocusChanged { sliderFocused = it.isFocused }
                .focusable()
                .onKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && sliderFocused) {
                        // Each press moves one stop and is clamped, so 5 + 1 = 6 becomes 5.
                        // Returning true consumes the key, which stops focus from leaving the
                        // slider. Other keys return false and move focus as usual.
                        when (event.nativeKeyEvent.keyCode) {
                            KeyEvent.KEYCODE_DPAD_LEFT  -> { editConcurrent = (editConcurrent - 1f).coerceIn(1f, 5f); true }
                            KeyEvent.KEYCODE_DPAD_RIGHT -> { editConcurrent = (editConcurrent + 1f).coerceIn(1f, 5f); true }
                            else -> false
                        }
                    } else false
                },
            valueRange = 1f..5f,
            steps = 3,
            colors = SliderDefaults.colors(
                thumbColor = AccentBlue, activeTrackColor = AccentBlue, inactiveTrackColor = DarkBorder
            )
        )

        Spacer(Modifier.height(16.dp))
        Divider(color = DarkBorder)
        Spacer(Modifier.height(12.dp))

        Text("Icons game", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        // Disabled while DOWNLOADING so a second forced download cannot start on top of the first.
        // The coroutine runs in the composition scope, so it is cancelled if the sheet leaves the
        // screen.
        GamepadFocusBox(
            onClick = { scope.launch { runIconsDownload(context, serverUrl, authCode) } },
            enabled = iconsState != IconsDbHelper.DownloadState.DOWNLOADING,
            shape = RoundedCornerShape(8.dp)
        ) {
            Text(
                if (iconsState == IconsDbHelper.DownloadState.DOWNLOADING) "Đang tải icons..."
                else "Tải icons thủ công",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }

        // A negative progress value hides the bar and the percentage. The bar clamps to 0..1, but
        // the text uses the raw value truncated, so 0.456 shows as 45%.
        if (iconsProgress >= 0f) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { iconsProgress.coerceIn(0f, 1f) },
                modifier = Modifier.width(300.dp).height(6.dp),
                color = AccentBlue, trackColor = DarkBorder
            )
            Spacer(Modifier.height(4.dp))
            Text("${(iconsProgress * 100).toInt()}%",
                color = DarkOnSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

        // An empty message shows nothing, and the colour follows the current download state.
        if (iconsMessage.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(iconsMessage, color = iconsStatusColor, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(16.dp))

        // An empty remainHuman hides the expiry line together with its spacing.
        if (remainHuman.isNotEmpty()) {
            Text("Thời hạn code: $remainHuman",
                color = DarkOnSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
        }

        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Writes the folder first, then the limit, in one coroutine, and then shows the
            // confirmation for two seconds. Each press starts its own timer.
            GamepadFocusBox(onClick = {
                scope.launch {
                    prefs.setDownloadDir(editDir)
                    prefs.setMaxConcurrent(editConcurrent.toInt())
                    saved = true
                    delay(2000); saved = false
                }
            }, shape = RoundedCornerShape(8.dp)) {
                Text("Lưu", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            }
            if (saved) Text("Đã lưu!", color = AccentGreen, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.CenterVertically))
        }

        // The weighted spacer takes up the leftover height, which pushes the controls hint and
        // version text to the bottom.
        Spacer(Modifier.weight(1f))

        Text("D-pad/Analog: di chuyển  ·  A: chọn  ·  B: quay lại  ·  ←/→: slider",
            color = DarkOnSurfaceDim, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(8.dp))
        Text("A2T Games Downloader v1.0.0\napp-site.example",
            color = DarkOnSurfaceDim, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/** Tải lại file icons từ server, kể cả khi đã có. */
private suspend fun runIconsDownload(context: Context, serverUrl: String, authCode: String) {
    // Suspends in the caller's coroutine, which here is the sheet's composition scope, and passes
    // force = true.
    IconsDbHelper.ensureDownloaded(context, serverUrl, authCode, force = true)
}
