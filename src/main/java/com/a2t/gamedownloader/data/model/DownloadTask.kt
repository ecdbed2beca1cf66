/*
 * Holds one download's immutable state and derives display text from its byte counts and speed.
 * progress, progressPercent and progressText read downloadedBytes and totalBytes, and treat a
 * total of zero or less as unknown.
 */
package com.a2t.gamedownloader.data.model

data class DownloadTask(
    val id: String,
    val game: Game,
    val filePath: String,
    val downloadUrl: String,
    val headers: Map<String, String> = emptyMap(),
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val speedBps: Double = 0.0,
    val errorMessage: String = ""
) {
    /**
     * Progress fraction (0.0–1.0)
     */
    val progress: Float
        get() = if (totalBytes > 0) {
            (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
        } else 0f

    /**
     * Progress percentage (0-100)
     */
    val progressPercent: Int
        get() = (progress * 100).toInt()

    /**
     * Formatted progress text: "downloaded / total", with "?" when the total is unknown
     */
    val progressText: String
        get() {
            val dl = Game.formatSize(downloadedBytes)
            val total = if (totalBytes > 0) Game.formatSize(totalBytes) else "?"
            return "$dl / $total"
        }

    /**
     * Formatted speed: "2.5 MB/s"
     */
    val speedText: String
        get() = when {
            // Thresholds use binary units: 2,621,440 B/s is at least 1,048,576, so it shows as 2.5
            // MB/s.
            speedBps >= 1024 * 1024 -> "%.1f MB/s".format(speedBps / (1024 * 1024))
            // %.0f rounds half up, so 1536 B/s shows as 2 KB/s.
            speedBps >= 1024 -> "%.0f KB/s".format(speedBps / 1024)
            // Zero or negative speed reaches the else branch and yields an empty string.
            speedBps > 0 -> "%.0f B/s".format(speedBps)
            else -> ""
        }
}
