/*
 * Enumerates the six states a download can be in, queued through cancelled.
 */
package com.a2t.gamedownloader.data.model

enum class DownloadStatus {
    QUEUED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED
}
