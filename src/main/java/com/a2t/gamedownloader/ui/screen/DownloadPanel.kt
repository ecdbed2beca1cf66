/*
 * Draws the downloads side panel: a header with a close button, a placeholder when the list is
 * empty, and one card per task. Each card shows the name, a status label, a progress bar, size and
 * speed text, the error of a failed task, and buttons chosen by status. The panel keeps no state.
 * Every button only reports its task id through the matching callback, and the cards redraw from
 * whatever list the caller passes next.
 */
package com.a2t.gamedownloader.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.a2t.gamedownloader.data.model.DownloadStatus
import com.a2t.gamedownloader.data.model.DownloadTask
import com.a2t.gamedownloader.ui.component.GamepadFocusBox
import com.a2t.gamedownloader.ui.theme.AccentBlue
import com.a2t.gamedownloader.ui.theme.AccentRed
import com.a2t.gamedownloader.ui.theme.DarkBorder
import com.a2t.gamedownloader.ui.theme.DarkSurface
import com.a2t.gamedownloader.ui.theme.DarkSurfaceVariant

/**
 * The when is exhaustive over DownloadStatus, so a new status will not compile until it gets a
 * label here.
 */
private fun statusText(status: DownloadStatus): String = when (status) {
    DownloadStatus.QUEUED -> "Đang chờ"
    DownloadStatus.DOWNLOADING -> "Đang tải"
    DownloadStatus.PAUSED -> "Đã tạm dừng"
    DownloadStatus.COMPLETED -> "Hoàn tất"
    DownloadStatus.FAILED -> "Lỗi"
    DownloadStatus.CANCELLED -> "Đã hủy"
}

/** Danh sách lượt tải, trượt vào từ bên phải của MainScreen. */
@Composable
fun DownloadPanel(
    tasks: List<DownloadTask>,
    onPause: (String) -> Unit,
    onResume: (String) -> Unit,
    onCancel: (String) -> Unit,
    onClose: () -> Unit
) {
    Column(Modifier.width(320.dp).fillMaxHeight().background(DarkSurfaceVariant).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Tải về", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.weight(1f))
            PanelButton("Đóng", onClose)
        }
        Spacer(Modifier.height(8.dp))
        // The LazyColumn below is still emitted, with no items.
        if (tasks.isEmpty()) {
            Text("Chưa có lượt tải nào", style = MaterialTheme.typography.bodyMedium)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by task id keeps each card tied to its task when tasks are reordered or
            // removed.
            items(tasks, key = { it.id }) { task ->
                Column(Modifier.fillMaxWidth().background(DarkSurface).padding(8.dp)) {
                    Text(task.game.name, style = MaterialTheme.typography.titleMedium)
                    Text(statusText(task.status), style = MaterialTheme.typography.bodyMedium)
                    LinearProgressIndicator(
                        progress = { task.progress },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        color = AccentBlue, trackColor = DarkBorder
                    )
                    // The size text and speed text share one Text. DownloadTest finds "1 MB / 2
                    // MB" as a substring of it.
                    Text("${task.progressText}  ${task.speedText}", style = MaterialTheme.typography.bodySmall)
                    if (task.status == DownloadStatus.FAILED) {
                        // Only a FAILED task shows its errorMessage, in red.
                        Text(task.errorMessage, color = AccentRed, style = MaterialTheme.typography.bodySmall)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Running or waiting tasks get Pause, and paused or failed ones get
                        // Resume; completed and cancelled tasks get neither.
                        when (task.status) {
                            DownloadStatus.DOWNLOADING, DownloadStatus.QUEUED -> PanelButton("Tạm dừng") { onPause(task.id) }
                            DownloadStatus.PAUSED, DownloadStatus.FAILED -> PanelButton("Tiếp tục") { onResume(task.id) }
                            else -> {}
                        }
                        // Cancel appears for every status except the two final ones, so a
                        // DOWNLOADING task shows both Pause and Cancel.
                        if (task.status != DownloadStatus.COMPLETED && task.status != DownloadStatus.CANCELLED) {
                            PanelButton("Hủy") { onCancel(task.id) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Every panel button is a GamepadFocusBox with this onClick; a click in DownloadTest reaches the
 * callback through it.
 */
@Composable
private fun PanelButton(label: String, onClick: () -> Unit) {
    GamepadFocusBox(onClick = onClick) {
        Text(label, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            style = MaterialTheme.typography.titleSmall)
    }
}
