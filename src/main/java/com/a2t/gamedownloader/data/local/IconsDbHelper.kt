/*
 * Keeps at most one icons file open for the whole process and serves icon bytes from it by title
 * id. ensureDownloaded runs under a coroutine mutex. It reuses the open file or opens the one on
 * disk, and downloads only when neither works or when forced. download streams into a temp file,
 * checks its format, swaps it in and reopens it, publishing state, message and progress through
 * StateFlows. open, close and loadIcon share the opened file, pack and database under the object's
 * monitor, so a lookup never sees a half-swapped file.
 */
package com.a2t.gamedownloader.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.a2t.gamedownloader.data.api.ApiClient
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The icons file in the app's files: a binary pack (see OfflineIconPack.kt) or an SQLite file
 * with the table [ICONS_SCHEMA]. It is downloaded from {serverUrl}/api/icons and opened once;
 * each newly opened file raises [readyVersion], so cards ask for their icons again.
 */
object IconsDbHelper {

    /**
     * IDLE until the first download; a later SUCCESS or ERROR stays until the next download
     * starts.
     */
    enum class DownloadState { IDLE, DOWNLOADING, SUCCESS, ERROR }

    /** Schema of the SQLite icons file, keyed by the 16-digit uppercase hex title id. */
    const val ICONS_SCHEMA = "CREATE TABLE icons(title_id TEXT PRIMARY KEY, data BLOB NOT NULL)"

    private const val FILE_NAME = "icons.db"

    private val _readyVersion = MutableStateFlow(0)
    val readyVersion: StateFlow<Int> = _readyVersion.asStateFlow()

    /**
     * -1 means no download is running. Between 0 and 1 it is the fraction received, and it stays 0
     * when the server sends no length.
     */
    private val _downloadProgress = MutableStateFlow(-1f)
    val downloadProgress: StateFlow<Float> = _downloadProgress.asStateFlow()

    private val _downloadState = MutableStateFlow(DownloadState.IDLE)
    val downloadState: StateFlow<DownloadState> = _downloadState.asStateFlow()

    private val _downloadMessage = MutableStateFlow("")
    val downloadMessage: StateFlow<String> = _downloadMessage.asStateFlow()

    private val mutex = Mutex()
    /**
     * openedFile, pack and db are set by open and cleared together by close. Since open always
     * closes first, at most one of pack and db is non-null.
     */
    private var openedFile: File? = null
    private var pack: PackLoadResult? = null
    private var db: SQLiteDatabase? = null

    /**
     * A read may stall up to 120 s before OkHttp throws an IOException, which download turns into
     * ERROR.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** Opens the icons file, downloading it first when there is none usable or when [force]. */
    suspend fun ensureDownloaded(context: Context, serverUrl: String, code: String, force: Boolean = false) =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                val file = File(context.filesDir, FILE_NAME)
                // Without force, a file already open at this path returns at once. Otherwise a
                // usable file on disk is opened with no network request, and only when both fail
                // does it download.
                if (!force && (openedFile == file || open(file))) return@withContext
                download(file, serverUrl, code)
            }
        }

    private suspend fun download(file: File, serverUrl: String, code: String) {
        _downloadState.value = DownloadState.DOWNLOADING
        _downloadMessage.value = "Đang tải icons..."
        _downloadProgress.value = 0f
        // The sibling temp file leaves the current icons file readable until the new one passes
        // validation.
        val tmp = File(file.parentFile, "$FILE_NAME.tmp")
        try {
            val api = ApiClient(serverUrl)
            // The API client's headers are copied onto this plain OkHttp request, so the server
            // sees the device code here too, as IconsTest checks.
            api.prepareClient(code)
            val req = Request.Builder()
                .url("${serverUrl.trimEnd('/')}/api/icons")
                .apply { api.clientHeaders(code).forEach { (k, v) -> header(k, v) } }
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("HTTP ${resp.code}")
                val total = body.contentLength()
                body.byteStream().use { input ->
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val len = input.read(buf)
                            if (len == -1) break
                            out.write(buf, 0, len)
                            done += len
                            // Example: 1,000,000 of 4,000,000 bytes gives 0.25. When contentLength
                            // is -1 (unknown), progress stays 0 until the end.
                            if (total > 0) _downloadProgress.value = done.toFloat() / total
                        }
                    }
                }
            }
            // Validation runs before close, so a bad or truncated body never displaces the file
            // that is already open.
            if (!isBinaryPack(tmp) && !isSqliteIconsDb(tmp)) throw IOException("file icons không hợp lệ")
            // Closing first releases the read-only SQLite handle on the file that the rename is
            // about to replace.
            close()
            if (!tmp.renameTo(file)) throw IOException("không lưu được ${file.name}")
            if (!open(file)) throw IOException("file icons không hợp lệ")
            _downloadState.value = DownloadState.SUCCESS
            _downloadMessage.value = "Đã tải icons"
        } catch (e: Exception) {
            tmp.delete()
            // Only failures after close (a failed rename or open) leave nothing open. This reopens
            // whatever file is on disk. Earlier failures, such as an HTTP error, never closed the
            // old file.
            if (openedFile == null && file.exists()) open(file)
            _downloadState.value = DownloadState.ERROR
            _downloadMessage.value = "Lỗi tải icons: ${e.message}"
        } finally {
            // Runs on success and on error alike, so progress always ends at -1.
            _downloadProgress.value = -1f
        }
    }

    /**
     * Returns false when the file is in neither format or the pack fails to load. Because close
     * runs first, a failed open also drops the previously open file.
     */
    @Synchronized
    private fun open(file: File): Boolean {
        close()
        when {
            // A null from loadBinaryPack returns false before openedFile is set, so nothing counts
            // as open.
            isBinaryPack(file) -> pack = loadBinaryPack(file) ?: return false
            isSqliteIconsDb(file) -> db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
            else -> return false
        }
        openedFile = file
        // The new value makes cards build an IconsDbRequest with a new version. It compares
        // unequal to the old request, so the cards load again.
        _readyVersion.value += 1
        return true
    }

    @Synchronized
    private fun close() {
        db?.close()
        db = null
        pack = null
        openedFile = null
    }

    /** The icon of the first lookup candidate of [baseTitleId] that the file holds, or null. */
    @Synchronized
    fun loadIcon(baseTitleId: String): ByteArray? {
        // Null while nothing is open, for example before the first download or after a failed
        // open.
        val file = openedFile ?: return null
        val p = pack
        // Candidates are tried in order, and the first hit in the pack or the database wins. Per
        // IconsTest, 0100AAAA00000800 and 0100AAAA00000001 both find the entry of
        // 0100AAAA00000000, while a 12-digit id finds nothing.
        for (id in collectLookupCandidates(baseTitleId)) {
            p?.entries?.get(id)?.let { (offset, size) ->
                val pos = if (p.mode == PackOffsetMode.RELATIVE_TO_DATA) p.dataOffset + offset else offset
                // Each hit opens its own RandomAccessFile and closes it through use, so no handle
                // stays open between lookups.
                return RandomAccessFile(file, "r").use { f -> f.seek(pos); ByteArray(size).also { f.readFully(it) } }
            }
            // Rows are keyed by the 16-digit uppercase hex text; id 0x0100AAAA00000000 queries
            // "0100AAAA00000000".
            db?.rawQuery("SELECT data FROM icons WHERE title_id = ?", arrayOf("%016X".format(id)))?.use { c ->
                if (c.moveToFirst()) return c.getBlob(0)
            }
        }
        return null
    }
}
