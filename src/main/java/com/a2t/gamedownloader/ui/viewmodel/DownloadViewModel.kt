/*
 * Queues a game download: the download service is started, then a coroutine prepares an ApiClient
 * with the code, takes its download URL and headers, builds a local file name and hands everything
 * to DownloadManager. The task list and the pause, resume and cancel calls pass straight through
 * to DownloadManager.
 */
package com.a2t.gamedownloader.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.a2t.gamedownloader.data.api.ApiClient
import com.a2t.gamedownloader.data.model.DownloadTask
import com.a2t.gamedownloader.data.model.Game
import com.a2t.gamedownloader.download.DownloadManager
import com.a2t.gamedownloader.download.DownloadService
import com.a2t.gamedownloader.util.toSafeFilename
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DownloadViewModel : ViewModel() {

    val tasks: StateFlow<List<DownloadTask>> = DownloadManager.tasks

    fun addDownload(
        context: Context,
        game: Game,
        serverUrl: String,
        code: String,
        downloadDir: String
    ) {
        DownloadService.start(context)

        viewModelScope.launch {
            val api = ApiClient(serverUrl)
            api.prepareClient(code)
            val downloadUrl = api.buildDownloadUrl(game.appId)
            val headers = api.clientHeaders(code)

            // The extension comes from the game's file name: "x.xci" gives "xci", a name with no
            // dot gives "nsp", and a trailing dot gives an empty string that ifEmpty turns into
            // "nsp".
            val ext = game.fileName.substringAfterLast(".", "nsp").ifEmpty { "nsp" }
            val fileName = "${game.name.toSafeFilename()}.${ext}"

            DownloadManager.addDownload(
                game = game,
                downloadUrl = downloadUrl,
                headers = headers,
                downloadDir = downloadDir,
                localFileName = fileName
            )
        }
    }

    fun pause(id: String) = DownloadManager.pause(id)
    fun resume(id: String) = DownloadManager.resume(id)
    fun cancel(id: String) = DownloadManager.cancel(id)
}
