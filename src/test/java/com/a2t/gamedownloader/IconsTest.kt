/*
 * Checks IconsDbHelper and the Coil fetcher against a mock server whose /api/icons response each
 * test sets. Builders write the accepted icons file layouts, each holding one entry for a single
 * title id: two CFICONP1 packs, a META pack and an SQLite file. The tests cover an icon downloaded
 * and decoded through Coil into a bitmap, lookups in every layout with the update and add-on
 * fallback, and failed downloads that keep the file already open. IconsDbHelper is a process-wide
 * object, so each download starts from whatever the previous call left open.
 */
package com.a2t.gamedownloader

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.a2t.gamedownloader.data.local.IconsDbHelper
import com.a2t.gamedownloader.data.local.IconsDbHelper.DownloadState
import com.a2t.gamedownloader.data.local.IconsDbRequest
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IconsTest {
    private val app = ApplicationProvider.getApplicationContext<A2TApp>()
    private val id = "0100AAAA00000000"
    private val icon = byteArrayOf(1, 2, 3, 4, 5)
    /**
     * Replaced before each download; the server lambda reads it at request time.
     */
    private var served = MockResponse()
    private val server = backend { if (it.path == "/api/icons") served else json(404, "") }

    /**
     * Every pack field is written little-endian into a buffer of exactly the given size.
     */
    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    /** CFICONP1 with ASCII title ids and absolute offsets. */
    private fun asciiPack(data: ByteArray) = le(64 + data.size).put("CFICONP1".toByteArray()).putInt(1).putInt(32)
        .putInt(1).position(32).put(id.toByteArray()).putInt(64).putInt(data.size).position(64).put(data).array()

    /** CFICONP1 with binary title ids and offsets relative to the data section. */
    private fun binaryPack(data: ByteArray) = le(72 + data.size).put("CFICONP1".toByteArray()).putInt(1).putInt(32)
        .putInt(1).position(24).putLong(64).putLong(id.toLong(16)).putLong(8).putInt(data.size).position(72).put(data).array()

    private fun metaPack(data: ByteArray) = le(3_669_984 + 8 + data.size).put("META".toByteArray()).putInt(8 + data.size)
        .position(24).putLong(id.toLong(16)).putInt(8).putInt(data.size).position(3_669_984 + 8).put(data).array()

    private fun sqliteFile(data: ByteArray): ByteArray {
        // A unique name per call keeps each built SQLite file separate.
        val file = File(app.cacheDir, "icons-${System.nanoTime()}.db")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(IconsDbHelper.ICONS_SCHEMA)
            // The title id is stored as the same 16-digit uppercase text that loadIcon queries.
            db.execSQL("INSERT INTO icons(title_id, data) VALUES(?, ?)", arrayOf(id, data))
        }
        // The raw bytes are served, so the download writes a real SQLite file that open must
        // recognise.
        return file.readBytes()
    }

    private fun download(body: ByteArray, code: Int = 200): DownloadState {
        served = MockResponse().setResponseCode(code).setBody(Buffer().write(body))
        // force = true downloads even though an earlier file is already open.
        runBlocking { IconsDbHelper.ensureDownloaded(app, server.baseUrl, "12345678", force = true) }
        return IconsDbHelper.downloadState.value
    }

    @Test fun downloadedIconsShowOnACard() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2FB0FF.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        served = MockResponse().setBody(Buffer().write(asciiPack(png)))
        val before = IconsDbHelper.readyVersion.value
        runBlocking { IconsDbHelper.ensureDownloaded(app, server.baseUrl, "12345678") }
        assertEquals(DownloadState.SUCCESS, IconsDbHelper.downloadState.value)
        assertEquals("Đã tải icons", IconsDbHelper.downloadMessage.value)
        // Each successful open raises readyVersion.
        assertTrue(IconsDbHelper.readyVersion.value > before)
        assertEquals("12345678", server.takeRequest().getHeader("X-Device-Code"))

        // The request carries the current readyVersion, as a game card would.
        val request = ImageRequest.Builder(app).data(IconsDbRequest(id, IconsDbHelper.readyVersion.value)).build()
        // Coil resumes on the main thread, so the test thread keeps the main looper running meanwhile.
        val loading = CoroutineScope(Dispatchers.IO).async { app.imageLoader.execute(request) }
        waitFor { loading.isCompleted }
        val result = runBlocking { loading.await() } as SuccessResult
        // Pixel (1, 1) must be the fill colour, so the PNG came back whole through the fetcher.
        assertEquals(0xFF2FB0FF.toInt(), (result.drawable as BitmapDrawable).bitmap.getPixel(1, 1))
    }

    @Test fun everyLayoutGivesTheStoredIcon() {
        // Each layout replaces the last through a forced download, and after the loop the SQLite
        // file stays open.
        for (file in listOf(asciiPack(icon), binaryPack(icon), metaPack(icon), sqliteFile(icon))) {
            assertEquals(DownloadState.SUCCESS, download(file))
            assertArrayEquals(icon, IconsDbHelper.loadIcon(id))
        }
        // An update or an add-on finds its base title's icon; an id that isn't 16 hex digits finds none.
        assertArrayEquals(icon, IconsDbHelper.loadIcon("0100AAAA00000800"))
        assertArrayEquals(icon, IconsDbHelper.loadIcon("0100AAAA00000001"))
        assertNull(IconsDbHelper.loadIcon("0100AAAA0000"))
        // A different base title finds nothing under any candidate.
        assertNull(IconsDbHelper.loadIcon("0100BBBB00000000"))
    }

    @Test fun failedDownloadKeepsThePreviousFile() {
        // A valid file comes first, so the later failures have a file to keep.
        download(asciiPack(icon))
        // The 500 fails before the body is read, so the open file is never closed.
        assertEquals(DownloadState.ERROR, download("{}".toByteArray(), code = 500))
        assertEquals("Lỗi tải icons: HTTP 500", IconsDbHelper.downloadMessage.value)
        assertArrayEquals(icon, IconsDbHelper.loadIcon(id))
        // A 200 body in neither format fails validation before close, so the pack stays open.
        assertEquals(DownloadState.ERROR, download("not an icons file".toByteArray()))
        assertArrayEquals(icon, IconsDbHelper.loadIcon(id))
        // Progress returns to -1 after a failure too.
        assertEquals(-1f, IconsDbHelper.downloadProgress.value)
    }
}
