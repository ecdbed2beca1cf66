/*
 * Robolectric tests of the settings panel and of FolderPathResolver. The first test opens settings
 * from the fifth rail tab, replaces the folder text, moves the slider one step and saves. It then
 * reads AppPreferences and DownloadManager.maxConcurrent to confirm both values were stored. The
 * second test turns document tree URIs into file paths for primary storage, a removable volume and
 * a provider that is not storage.
 */
package com.a2t.gamedownloader

import android.os.Environment
import android.provider.DocumentsContract
import androidx.activity.compose.setContent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import com.a2t.gamedownloader.data.local.AppPreferences
import com.a2t.gamedownloader.download.DownloadManager
import com.a2t.gamedownloader.ui.screen.MainScreen
import com.a2t.gamedownloader.ui.theme.A2TTheme
import com.a2t.gamedownloader.util.FolderPathResolver
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun settingsSaveTheFolderAndTheLimit() {
        // Every request gets 404 here, so only the settings panel matters in this test.
        val server = backend { json(404, "") }
        rule.activity.setContent { A2TTheme { MainScreen("12345678", server.baseUrl, "30 ngày") {} } }
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))[4].performClick()
        rule.onNodeWithText("Thời hạn code: 30 ngày").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("/sdcard/Games")
        // The slider is the node with a SetProgress action, and one DirectionRight press moves it
        // one step, to the 3 that the label and the stored value then show.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).requestFocus().performKeyInput { pressKey(Key.DirectionRight) }
        rule.onNodeWithText("Tải đồng thời: 3", substring = true).assertExists()
        rule.onNodeWithText("Lưu").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Đã lưu!").fetchSemanticsNodes().isNotEmpty() }
        val prefs = AppPreferences(rule.activity)
        assertEquals("/sdcard/Games", runBlocking { prefs.downloadDir.first() })
        assertEquals(3, runBlocking { prefs.maxConcurrent.first() })
        // The running limit in DownloadManager is separate from the stored preference, so the test
        // waits for it to change.
        rule.waitUntil(5_000) { DownloadManager.maxConcurrent.get() == 3 }

        rule.onNodeWithContentDescription("Quay lại").performClick()
        rule.onNodeWithText("Cài đặt").assertDoesNotExist()
        // maxConcurrent lives in DownloadManager for the whole test process, so it is set back to
        // 2 for later tests.
        DownloadManager.maxConcurrent.set(2)
    }

    @Test fun pickedTreeBecomesAPath() {
        fun path(authority: String, treeId: String) =
            FolderPathResolver.fromTreeUri(rule.activity, DocumentsContract.buildTreeDocumentUri(authority, treeId))
        val storage = "com.android.externalstorage.documents"
        // A primary volume maps under the external storage directory, with the part after the
        // colon appended.
        assertEquals(Environment.getExternalStorageDirectory().absolutePath + "/Download/Games", path(storage, "primary:Download/Games"))
        // Any other volume id becomes /storage/<id> followed by the path.
        assertEquals("/storage/1A2B-3C4D/Games", path(storage, "1A2B-3C4D:Games"))
        // A tree from another provider has no file path and gives null.
        assertNull(path("com.android.providers.downloads.documents", "downloads"))
    }
}
