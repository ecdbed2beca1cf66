/*
 * Keeps a queue of HTTP file downloads and publishes the state of every task as one StateFlow
 * list. addDownload, resume, pause, cancel and the end of each job call startNext, which moves
 * QUEUED tasks to DOWNLOADING up to maxConcurrent and launches executeDownload on an IO scope.
 * executeDownload continues from the length of the file on disk with a Range header, turns the
 * response code into a final state, and retries thrown errors with a wait between tries;
 * streamToFile writes the body and reports progress. Every state change goes through the
 * updateTask helpers, which replace the whole list in one atomic step, and onStateChanged is
 * called after many of them so a listener can react.
 */
package com.a2t.gamedownloader.download

import android.util.Log
import com.a2t.gamedownloader.data.local.AppPreferences
import com.a2t.gamedownloader.data.model.DownloadStatus
import com.a2t.gamedownloader.data.model.DownloadTask
import com.a2t.gamedownloader.data.model.Game
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object DownloadManager {

    private const val TAG = "DownloadManager"

    /**
     * Holds at most one task per id, because both add methods skip an id already present and
     * updateTask replaces a matching id rather than adding a second.
     */
    private val _tasks = MutableStateFlow<List<DownloadTask>>(emptyList())
    val tasks: StateFlow<List<DownloadTask>> = _tasks.asStateFlow()

    /**
     * The SupervisorJob keeps one failed download coroutine from cancelling the scope and with it
     * every other download.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps a task id to its running coroutine so pause and cancel can stop it; a new launch for
     * the same id overwrites the old entry.
     */
    private val jobs = ConcurrentHashMap<String, Job>()

    /**
     * A read that waits longer than the read timeout throws, and executeDownload handles it as a
     * retry.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Read only in startNext. A new value takes effect at the next add, pause, resume, cancel or
     * finish.
     */
    val maxConcurrent = AtomicInteger(AppPreferences.DEFAULT_MAX_CONCURRENT)

    /**
     * Tasks waiting between retries stay DOWNLOADING, so they are counted here and keep their
     * slot.
     */
    private val activeCount: Int
        get() = _tasks.value.count { it.status == DownloadStatus.DOWNLOADING }

    /**
     * PAUSED, FAILED, CANCELLED and COMPLETED tasks do not count.
     */
    val hasActiveDownloads: Boolean
        get() = _tasks.value.any { it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.QUEUED }

    fun addDownload(game: Game, downloadUrl: String, headers: Map<String, String>, downloadDir: String, localFileName: String) {
        // The id is the game URL, so adding a game whose earlier task is still in the list, in any
        // state, does nothing.
        val id = game.url
        if (_tasks.value.any { it.id == id }) return
        Log.d(TAG, "Download URL: $downloadUrl")
        // totalBytes starts from game.size as an estimate; executeDownload uses it to spot a file
        // already complete on disk, and the server's length can replace it later.
        val task = DownloadTask(
            id = id,
            game = game,
            filePath = File(downloadDir, localFileName).absolutePath,
            downloadUrl = downloadUrl,
            headers = headers,
            status = DownloadStatus.QUEUED,
            totalBytes = game.size
        )
        updateTask(task)
        startNext()
    }

    /**
     * Records a failure for a game that never reached the queue; the task has no job, and
     * startNext skips it because it is not QUEUED.
     */
    fun addFailed(game: Game, reason: String) {
        val id = game.url
        if (_tasks.value.any { it.id == id }) return
        updateTask(DownloadTask(id = id, game = game, filePath = "", downloadUrl = "", status = DownloadStatus.FAILED, errorMessage = reason))
    }

    /**
     * The job is cancelled before the status changes; the coroutine stops at its next suspension
     * point, and the bytes already on disk are kept so a later resume asks for the rest with
     * Range. A queued task with no job just becomes PAUSED and is skipped by startNext.
     */
    fun pause(id: String) {
        jobs[id]?.cancel()
        jobs.remove(id)
        updateTaskStatus(id, DownloadStatus.PAUSED)
        onStateChanged?.invoke()
        startNext()
    }

    /**
     * Only puts the task back in the queue; it starts when startNext finds a free slot.
     */
    fun resume(id: String) {
        updateTaskStatus(id, DownloadStatus.QUEUED)
        startNext()
    }

    /**
     * Like pause, but the task ends as CANCELLED; this code does not delete the partly written
     * file.
     */
    fun cancel(id: String) {
        jobs[id]?.cancel()
        jobs.remove(id)
        updateTaskStatus(id, DownloadStatus.CANCELLED)
        onStateChanged?.invoke()
        startNext()
    }

    /**
     * Synchronized so two calls cannot count the same free slots and launch more jobs than
     * maxConcurrent allows.
     */
    @Synchronized
    private fun startNext() {
        val queued = _tasks.value.filter { it.status == DownloadStatus.QUEUED }
        // For example, maxConcurrent 3 with 2 tasks DOWNLOADING and 4 QUEUED gives 1 slot, so the
        // first queued task in list order starts. If maxConcurrent drops below the active count,
        // slots is 0 and running jobs go on.
        val slots = (maxConcurrent.get() - activeCount).coerceAtLeast(0)
        queued.take(slots).forEach { task ->
            // Marked before the launch, so a second startNext before the job runs counts this slot.
            updateTaskStatus(task.id, DownloadStatus.DOWNLOADING)
            val job = scope.launch {
                executeDownload(task.id)
            }
            jobs[task.id] = job
        }
    }

    /**
     * Called from the download coroutines on an IO thread as well as from the thread that calls
     * pause or cancel.
     */
    var onStateChanged: (() -> Unit)? = null

    /**
     * Runs one task to a final state. Each loop pass is one HTTP attempt; every handled response
     * code returns, so only a thrown exception leads to another pass, up to maxRetries + 1
     * attempts in all.
     */
    private suspend fun executeDownload(id: String) {
        val maxRetries = 10
        var retryCount = 0

        while (retryCount <= maxRetries) {
            // Read fresh on each pass so a task removed, paused or cancelled during the wait is
            // not downloaded again.
            var task = _tasks.value.firstOrNull { it.id == id } ?: return
            if (task.status == DownloadStatus.CANCELLED) return
            if (task.status == DownloadStatus.PAUSED) return

            // Changed from the task's current state, so a pause or cancel since the checks stands.
            updateTask(id) {
                if (it.status == DownloadStatus.PAUSED || it.status == DownloadStatus.CANCELLED) it
                else it.copy(status = DownloadStatus.DOWNLOADING)
            }

            try {
                val file = File(task.filePath)
                val parent = file.parentFile
                if (parent != null && !parent.exists()) {
                    if (!parent.mkdirs()) {
                        updateTask(task.copy(
                            status = DownloadStatus.FAILED,
                            errorMessage = "Không tạo được thư mục: ${parent.absolutePath}\n(Cần cấp quyền 'Quản lý bộ nhớ' trong Cài đặt)"
                        ))
                        onStateChanged?.invoke()
                        startNext()
                        return
                    }
                }

                // The file length on disk is the resume offset for both the completeness check and
                // the Range header.
                val existingBytes = if (file.exists()) file.length() else 0L

                // Already downloaded fully
                if (task.totalBytes > 0 && existingBytes >= task.totalBytes) {
                    updateTask(task.copy(status = DownloadStatus.COMPLETED, downloadedBytes = existingBytes))
                    onStateChanged?.invoke()
                    startNext()
                    return
                }

                val requestBuilder = Request.Builder()
                    .url(task.downloadUrl)
                for ((key, value) in task.headers) {
                    requestBuilder.header(key, value)
                }
                // Set a default User-Agent if none was given
                if (!task.headers.containsKey("User-Agent")) {
                    requestBuilder.header("User-Agent", "A2TGameDownloader/1.0")
                }
                if (existingBytes > 0) {
                    // For example, 1200 bytes on disk gives "bytes=1200-", asking only for the
                    // rest.
                    requestBuilder.header("Range", "bytes=$existingBytes-")
                }

                Log.d(TAG, "Attempt ${retryCount + 1}: GET ${task.downloadUrl} range=$existingBytes-")

                val call = client.newCall(requestBuilder.build())
                val response = call.execute()

                Log.d(TAG, "Response: ${response.code} for ${task.downloadUrl}")

                when (response.code) {
                    200 -> {
                        // Server sent full file (no range support). Stream from 0.
                        val contentLen = response.header("Content-Length")?.toLongOrNull() ?: task.totalBytes
                        streamToFile(id, response, file, 0L, contentLen, false)
                        val updated = _tasks.value.firstOrNull { it.id == id }
                        // startNext runs only after a completed download; after a cancel, cancel
                        // itself has already called it.
                        if (updated?.status == DownloadStatus.COMPLETED) startNext()
                        return
                    }
                    206 -> {
                        // Server honored Range request.
                        val contentLen = response.header("Content-Length")?.toLongOrNull() ?: 0L
                        // For example, 1200 bytes on disk and a Content-Length of 800 give a total
                        // of 2000; with no header the stored estimate is used.
                        val total = if (contentLen > 0) existingBytes + contentLen else task.totalBytes
                        streamToFile(id, response, file, existingBytes, total, true)
                        val updated = _tasks.value.firstOrNull { it.id == id }
                        if (updated?.status == DownloadStatus.COMPLETED) startNext()
                        return
                    }
                    301, 302, 303, 307, 308 -> {
                        val location = response.header("Location") ?: ""
                        response.close()
                        Log.w(TAG, "Redirect not followed to: $location")
                        updateTask(task.copy(status = DownloadStatus.FAILED, errorMessage = "Redirect: $location"))
                        onStateChanged?.invoke()
                        startNext()
                        return
                    }
                    401, 403 -> {
                        response.close()
                        updateTask(task.copy(status = DownloadStatus.FAILED, errorMessage = "HTTP ${response.code}: Không có quyền truy cập"))
                        onStateChanged?.invoke()
                        startNext()
                        return
                    }
                    404 -> {
                        response.close()
                        updateTask(task.copy(status = DownloadStatus.FAILED, errorMessage = "HTTP 404: File không tồn tại"))
                        onStateChanged?.invoke()
                        startNext()
                        return
                    }
                    // The server answers 416 when the Range start is at or past its file's end, so
                    // the length on disk is taken as the full size.
                    416 -> {
                        response.close()
                        // File already complete on server
                        updateTask(task.copy(status = DownloadStatus.COMPLETED, downloadedBytes = existingBytes, totalBytes = existingBytes))
                        onStateChanged?.invoke()
                        startNext()
                        return
                    }
                    else -> {
                        // Up to 200 characters of the body go into the message; if reading it
                        // throws, the message says "Unknown error".
                        val errorBody = try { response.body?.string()?.take(200) } catch (_: Exception) { null }
                        response.close()
                        val msg = "HTTP ${response.code}: ${errorBody ?: "Unknown error"}"
                        updateTask(task.copy(status = DownloadStatus.FAILED, errorMessage = msg))
                        onStateChanged?.invoke()
                        startNext()
                        return
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so a pause or cancel ends the coroutine instead of being counted as a
                // failed attempt.
                throw e
            } catch (e: Exception) {
                val lastError = "${e.javaClass.simpleName}: ${e.message ?: "unknown"}"
                Log.w(TAG, "Attempt ${retryCount + 1} failed: $lastError")
                retryCount++

                if (retryCount > maxRetries) {
                    // Read again so the progress saved by streamToFile is kept in the failed
                    // record.
                    task = _tasks.value.firstOrNull { it.id == id } ?: return
                    updateTask(task.copy(status = DownloadStatus.FAILED, errorMessage = "Lỗi sau $maxRetries lần thử: $lastError"))
                    onStateChanged?.invoke()
                    startNext()
                    return
                }

                // The notice is written on the current task, since the task read at the top of the
                // loop holds stale progress. Each retry sends a new Range from the current file
                // length, so bytes written before the fault are kept.
                _tasks.value.firstOrNull { it.id == id } ?: return
                // The status is left as it stands, DOWNLOADING during the wait, so the task keeps its
                // slot and startNext does not give it to another queued task.
                updateTask(id) { it.copy(errorMessage = "Thử lại $retryCount/$maxRetries: $lastError") }
                delay(3000)
            }
        }
    }

    /**
     * Writes the response body into the file from startBytes and marks the task COMPLETED when the
     * stream ends. It returns early without completing if the task is cancelled or gone, and a job
     * cancel thrown at yield leaves through the use blocks, which close both the stream and the
     * file.
     */
    private suspend fun streamToFile(
        id: String,
        response: Response,
        file: File,
        startBytes: Long,
        totalBytes: Long,
        append: Boolean
    ) {
        var downloaded = startBytes
        var lastTime = System.currentTimeMillis()
        var lastBytes = downloaded
        val stream = response.body?.byteStream()

        stream?.use { input ->
            RandomAccessFile(file, "rw").use { out ->
                if (append) out.seek(startBytes) else out.setLength(0)
                val buf = ByteArray(512 * 1024)

                while (true) {
                    val task = _tasks.value.firstOrNull { it.id == id }
                    // Only CANCELLED is checked here; a pause stops the loop through the job
                    // cancellation raised at yield.
                    if (task == null || task.status == DownloadStatus.CANCELLED) {
                        response.close()
                        return
                    }

                    val len = input.read(buf)
                    if (len == -1) break

                    out.write(buf, 0, len)
                    downloaded += len
                    // Lets job.cancel from pause or cancel take effect between reads.
                    yield()

                    val now = System.currentTimeMillis()
                    val dt = (now - lastTime) / 1000.0
                    if (dt >= 0.3) {
                        // Progress is published about every 0.3 s; for example, 600000 bytes in
                        // 0.4 s gives a speed of 1500000 bytes per second.
                        val speed = (downloaded - lastBytes) / dt
                        lastTime = now
                        lastBytes = downloaded
                        // If the task is gone, the loop ends, and the lookup after the loop
                        // returns without writing anything.
                        _tasks.value.firstOrNull { it.id == id } ?: break
                        // The status is left as it stands, so a pause or cancel is not undone.
                        updateTask(id) { it.copy(
                            downloadedBytes = downloaded,
                            totalBytes = max(totalBytes, downloaded),
                            speedBps = speed
                        ) }
                        onStateChanged?.invoke()
                    }
                }
            }
        }
        // Closes the response after a normal end of stream.
        response.close()

        // The final state is written on the task read here, keeping fields changed during the
        // download.
        val task = _tasks.value.firstOrNull { it.id == id } ?: return
        updateTask(task.copy(
            status = DownloadStatus.COMPLETED,
            downloadedBytes = downloaded,
            totalBytes = max(totalBytes, downloaded),
            speedBps = 0.0
        ))
        onStateChanged?.invoke()
    }

    /**
     * Replaces the task with the same id, or appends it, in one atomic update of the list, so two
     * coroutines writing at once keep both changes.
     */
    private fun updateTask(task: DownloadTask) = _tasks.update { current ->
        val list = current.toMutableList()
        val idx = list.indexOfFirst { it.id == task.id }
        if (idx >= 0) list[idx] = task else list.add(task)
        list
    }

    /** Changes the task with [id] from its current state, in one atomic update of the list. */
    private fun updateTask(id: String, change: (DownloadTask) -> DownloadTask) =
        _tasks.update { list -> list.map { if (it.id == id) change(it) else it } }

    private fun updateTaskStatus(id: String, status: DownloadStatus) =
        updateTask(id) { it.copy(status = status) }

    /**
     * Counts the same tasks that hasActiveDownloads tests for.
     */
    val activeAndQueuedCount: Int
        get() = _tasks.value.count { it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.QUEUED }
}
