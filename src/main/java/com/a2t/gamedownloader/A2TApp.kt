/*
 * Sets up app-wide pieces when the process starts: it registers the low-importance downloads
 * notification channel and gives Coil one shared image loader with an extra fetcher added.
 */
package com.a2t.gamedownloader

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.a2t.gamedownloader.data.local.IconsDbFetcher

class A2TApp : Application(), ImageLoaderFactory {

    companion object {
        /**
         * This is the id the channel is registered under, and notifications meant for it have to
         * name this same id.
         */
        const val CHANNEL_DOWNLOADS  = "downloads"
    }

    override fun onCreate() {
        super.onCreate()
        // A failure here is only logged, so a channel setup error cannot crash app startup.
        try { createNotificationChannels() } catch (e: Exception) {
            Log.e("A2TApp", "Notification channel setup failed", e)
        }
    }

    /** Coil's loader for the whole app: it also reads GameCard's icons from the icons file. */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this).components { add(IconsDbFetcher.Factory()) }.build()

    private fun createNotificationChannels() {
        NotificationChannel(
            CHANNEL_DOWNLOADS, "Downloads",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Game download progress"
            setShowBadge(true)
        }.also { getSystemService(NotificationManager::class.java).createNotificationChannel(it) }

    }
}
