/*
 * Drives DownloadManager, DownloadService and DownloadPanel against a local mock backend under
 * Robolectric. The backend serves a 300,000-byte pattern, honours "bytes=N-" ranges, throttles
 * paths under /slow/, and returns chosen status codes under /code/. DownloadManager is shared
 * process state, so the test that changes maxConcurrent sets it again at the end.
 */
package com.a2t.gamedownloader

import androidx.activity.compose.setContent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.a2t.gamedownloader.data.local.AppPreferences
import com.a2t.gamedownloader.data.model.DownloadStatus
import com.a2t.gamedownloader.data.model.DownloadStatus.COMPLETED
import com.a2t.gamedownloader.data.model.DownloadStatus.DOWNLOADING
import com.a2t.gamedownloader.data.model.DownloadStatus.FAILED
import com.a2t.gamedownloader.data.model.DownloadStatus.PAUSED
import com.a2t.gamedownloader.data.model.DownloadStatus.QUEUED
import com.a2t.gamedownloader.data.model.DownloadTask
import com.a2t.gamedownloader.data.model.Game
import com.a2t.gamedownloader.download.DownloadManager
import com.a2t.gamedownloader.download.DownloadService
import com.a2t.gamedownloader.ui.screen.DownloadPanel
import com.a2t.gamedownloader.ui.screen.MainScreen
import com.a2t.gamedownloader.ui.theme.A2TTheme
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Byte i is i*31 mod 251, so a misplaced or repeated range shows up as a content mismatch.
     */
    private val content = ByteArray(300_000) { (it * 31 % 251).toByte() }

    /** /file/{name}: the content, from a "bytes=N-" Range with 206, slowly under /slow/. */
    private val server = backend { req ->
        val path = req.path!!
        // "bytes=1000-" gives from = 1000 and a 206 carrying the last 299,000 bytes. No Range
        // gives a 200 with the whole content.
        val from = req.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
        val body = MockResponse().setResponseCode(if (from > 0) 206 else 200)
            .setBody(Buffer().write(content, from, content.size - from))
        when {
            path.startsWith("/api/apps") -> json(200, """{"success":true,"total":1,"apps":[""" +
                """{"id":42,"title":"Rừng: Sâu?","file_name":"rung.xci","file_size":${content.size}}]}""")
            path.startsWith("/api/download/") || path.startsWith("/file/") -> body
            // 20,000 bytes per 50 ms is 400,000 bytes/s, so the 300,000-byte body takes about 0.75
            // s, long enough to pause or cancel mid-way.
            path.startsWith("/slow/") -> body.throttleBody(20_000, 50, TimeUnit.MILLISECONDS)
            // A 416 with no body lets the test treat a file already on disk as complete.
            path == "/code/416" -> MockResponse().setResponseCode(416)
            path == "/code/500" -> json(500, "boom")
            else -> json(path.removePrefix("/code/").toIntOrNull() ?: 404, "")
        }
    }

    private fun task(id: String) = DownloadManager.tasks.value.first { it.id == id }
    private fun waitStatus(id: String, status: DownloadStatus) =
        waitFor(15_000) { DownloadManager.tasks.value.any { it.id == id && it.status == status } }
    /**
     * The id is the game's url and name and the last argument, which becomes the file name in the
     * temp folder, as the checks on tmp/a and tmp/resume show.
     */
    private fun add(id: String, path: String, size: Long = content.size.toLong()) =
        DownloadManager.addDownload(Game(url = id, name = id, size = size), server.baseUrl + path, emptyMap(), tmp.root.path, id)

    @OptIn(ExperimentalTestApi::class)
    @Test fun confirmedGameDownloadsIntoTheFolderUnderItsName() {
        ShadowEnvironment.addExternalDir("storage") // the device's shared storage, which the permission check reads
        // The download folder is stored through AppPreferences before MainScreen is shown.
        runBlocking { AppPreferences(rule.activity).setDownloadDir(tmp.root.path) }
        // The code is passed with a dash, and the header check below expects "12345678" without
        // it.
        rule.activity.setContent { A2TTheme { MainScreen("1234-5678", server.baseUrl, "") {} } }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Rừng: Sâu?").fetchSemanticsNodes().isNotEmpty() }
        // Advancing the test clock lets pending UI work run before each key press.
        rule.mainClock.advanceTimeBy(500)
        rule.onRoot().performKeyInput { pressKey(Key.ButtonA) }
        rule.mainClock.advanceTimeBy(300)
        rule.onNodeWithText("TẢI").performKeyInput { pressKey(Key.ButtonA) }
        waitStatus("42", COMPLETED)
        // ":" and "?" are removed from the title "Rừng: Sâu?", and the file_name's extension is
        // kept, giving "Rừng Sâu.xci".
        assertArrayEquals(content, File(tmp.root, "Rừng Sâu.xci").readBytes())
        // takeRequest blocks and returns requests in arrival order, so this skips the list request
        // and waits for the download one.
        val request = generateSequence { server.takeRequest() }.first { it.path == "/api/download/42" }
        assertEquals("12345678", request.getHeader("X-Device-Code"))
        assertEquals("android", request.getHeader("X-Client-Type"))
        // Starting a download also starts DownloadService.
        assertEquals(DownloadService::class.java.name, shadowOf(rule.activity.application).nextStartedService.component!!.className)
        rule.onNodeWithText("Hoàn tất").assertExists()
    }

    @Test fun responsesEndInTheirStates() {
        // The first 1,000 bytes of the content already on disk make the manager ask for
        // "bytes=1000-" and append the rest.
        File(tmp.root, "resume").writeBytes(content.copyOf(1000))
        add("resume", "/file/resume")
        waitStatus("resume", COMPLETED)
        // This is the first request this test's server has seen.
        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"))
        assertArrayEquals(content, File(tmp.root, "resume").readBytes())

        // Each errorMessage is "HTTP code: text", with a fixed text for 404 and 403 and the
        // response body for 500.
        for ((code, message) in listOf(404 to "HTTP 404: File không tồn tại", 403 to "HTTP 403: Không có quyền truy cập",
            500 to "HTTP 500: boom")) {
            add("e$code", "/code/$code")
            waitStatus("e$code", FAILED)
            assertEquals(message, task("e$code").errorMessage)
        }

        File(tmp.root, "done").writeBytes(ByteArray(500))
        // A 416 answer with a 500-byte file present and size 0 ends COMPLETED, with the file's
        // length as totalBytes.
        add("done", "/code/416", size = 0)
        waitStatus("done", COMPLETED)
        assertEquals(500L, task("done").totalBytes)
    }

    @Test fun pauseResumeCancelAndTheLimit() {
        // With one slot, the second task has to wait in QUEUED.
        DownloadManager.maxConcurrent.set(1)
        add("a", "/slow/a")
        add("b", "/slow/b")
        // Statuses are read right after add, so addDownload must set DOWNLOADING or QUEUED before
        // it returns.
        assertEquals(listOf(DOWNLOADING, QUEUED), listOf(task("a").status, task("b").status))
        rule.waitUntil(15_000) { task("a").downloadedBytes > 0 }
        DownloadManager.pause("a")
        assertEquals(listOf(PAUSED, DOWNLOADING), listOf(task("a").status, task("b").status)) // b takes the freed slot
        // The 300 ms wait shows that no late update from a's stopped transfer turns its status
        // back.
        Thread.sleep(300)
        assertEquals(PAUSED, task("a").status)

        DownloadManager.resume("a")
        // Resume queues the task instead of starting it, because b now holds the only slot.
        assertEquals(QUEUED, task("a").status)
        waitStatus("a", COMPLETED)
        // After the pause and resume, the file holds the whole content.
        assertArrayEquals(content, File(tmp.root, "a").readBytes())
        waitStatus("b", COMPLETED)

        add("c", "/slow/c")
        waitStatus("c", DOWNLOADING)
        DownloadManager.cancel("c")
        // Cancel must stay CANCELLED even after the transfer winds down.
        Thread.sleep(300)
        assertEquals(DownloadStatus.CANCELLED, task("c").status)
        // Sets the shared limit to 2 again for the tests that follow.
        DownloadManager.maxConcurrent.set(2)
    }

    @Test fun serviceNotifiesAndStopsWhenNothingIsActive() {
        // create then startCommand runs onStartCommand, which enters the foreground and installs
        // the listener.
        val controller = Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(A2TApp.CHANNEL_DOWNLOADS, service.lastForegroundNotification.channelId)
        // With nothing active, the listener's refresh removes the notification and stops the
        // service.
        DownloadManager.onStateChanged!!.invoke()
        assertTrue(service.isStoppedBySelf)
        controller.destroy()
        // onDestroy must clear the listener.
        assertNull(DownloadManager.onStateChanged)
    }

    @Test fun panelShowsTasksAndCallsBack() {
        val calls = mutableListOf<String>()
        // Every task has 1,048,576 of 2,097,152 bytes done, shown as "1 MB / 2 MB", and only the
        // failed one carries an error message.
        fun t(id: String, status: DownloadStatus) =
            DownloadTask(id, Game(url = id, name = "Game $id"), "", "", status = status, downloadedBytes = 1_048_576,
                totalBytes = 2_097_152, errorMessage = if (status == FAILED) "HTTP 404: File không tồn tại" else "")
        rule.activity.setContent {
            DownloadPanel(listOf(t("run", DOWNLOADING), t("bad", FAILED), t("ok", COMPLETED)),
                onPause = { calls += "pause $it" }, onResume = { calls += "resume $it" },
                onCancel = { calls += "cancel $it" }, onClose = { calls += "close" })
        }
        rule.onNodeWithText("Game run").assertExists()
        rule.onAllNodesWithText("1 MB / 2 MB", substring = true).assertCountEquals(3)
        rule.onNodeWithText("HTTP 404: File không tồn tại").assertExists()
        // Only the running task has Pause and only the failed task has Resume, so each text
        // matches one node.
        rule.onNodeWithText("Tạm dừng").performClick()
        rule.onNodeWithText("Tiếp tục").performClick()
        // Running and failed tasks each show Cancel and the completed one shows none; the first
        // Cancel belongs to the running task.
        rule.onAllNodesWithText("Hủy").assertCountEquals(2)[0].performClick()
        rule.onNodeWithText("Đóng").performClick()
        assertEquals(listOf("pause run", "resume bad", "cancel run", "close"), calls)

        // An empty list shows the placeholder text.
        rule.activity.setContent { DownloadPanel(emptyList(), {}, {}, {}, {}) }
        rule.onNodeWithText("Chưa có lượt tải nào").assertExists()
    }
}
