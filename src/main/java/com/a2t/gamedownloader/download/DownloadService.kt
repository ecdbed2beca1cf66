/*
 * Runs as a foreground service while downloads are active, with one ongoing notification. It
 * counts active and queued tasks and describes the first running one. start launches it. Each
 * onStartCommand enters the foreground and installs refresh as DownloadManager's single state
 * listener. Every call to that listener either redraws the notification or, once nothing is
 * active, removes it and stops the service. onDestroy clears the listener again.
 */
package com.a2t.gamedownloader.download

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.a2t.gamedownloader.A2TApp
import com.a2t.gamedownloader.data.model.DownloadStatus

/**
 * Keeps the process in the foreground while DownloadManager has work, with an ongoing notification
 * of its progress; stops itself once nothing is downloading or queued.
 */
class DownloadService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            context.startForegroundService(Intent(context, DownloadService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A service launched with startForegroundService must call startForeground promptly;
            // from Q on, the data-sync type is passed explicitly.
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, buildNotification())
        }
        // There is one listener slot, so whichever service instance last started owns it.
        DownloadManager.onStateChanged = { refresh() }
        // If the system kills the process, the service is not recreated.
        return START_NOT_STICKY
    }

    private fun refresh() {
        if (!DownloadManager.hasActiveDownloads) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        // Only the first DOWNLOADING task is described. With none running, the bar is
        // indeterminate and the text reads as waiting.
        val running = DownloadManager.tasks.value.firstOrNull { it.status == DownloadStatus.DOWNLOADING }
        return Notification.Builder(this, A2TApp.CHANNEL_DOWNLOADS)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Đang tải ${DownloadManager.activeAndQueuedCount} game")
            .setContentText(running?.let { "${it.game.name}: ${it.progressText}" } ?: "Đang chờ...")
            .setProgress(100, running?.progressPercent ?: 0, running == null)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        DownloadManager.onStateChanged = null
        super.onDestroy()
    }
}
