/*
 * Robolectric tests of the main screen: the paged game list, its filters and search, the gamepad
 * keys and the exit control. The local MockWebServer serves 150 app records from /api/apps in
 * slices of page and limit. It serves only records 2 and 3 for source=games2, and answers 403 for
 * device code 00000000. start stores the known ids, places MainScreen straight into the activity
 * as content and waits for MainViewModel to report Loaded, so each test begins past the login
 * step. shown then reads the loaded list from the view model held by the activity's
 * ViewModelProvider.
 */
package com.a2t.gamedownloader

import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.lifecycle.ViewModelProvider
import com.a2t.gamedownloader.data.local.AppPreferences
import com.a2t.gamedownloader.ui.screen.LoginScreen
import com.a2t.gamedownloader.ui.screen.MainScreen
import com.a2t.gamedownloader.ui.theme.A2TTheme
import com.a2t.gamedownloader.ui.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val dated = listOf(
        appJson(1, "Alpha Quest", titleId = "0100abcd12340800", updatedAt = "2026-03-01T10:00:00Z"),
        appJson(2, "beta racer", updatedAt = "2026-03-02 10:00:00"),
        appJson(3, "Gamma", createdAt = "1772500000"),
    )
    /**
     * Ids 4 to 150 add 147 undated records, so the catalog holds 150 items and spans two pages at
     * the server's default limit of 100.
     */
    private val all = dated + (4..150).map { appJson(it, "Filler $it") }

    private val server = backend { req ->
        val url = req.requestUrl!!
        // subList(1, 3) gives ids 2 and 3, the records the tests later expect the Việt hóa filter
        // to keep.
        val list = if (url.queryParameter("source") == "games2") all.subList(1, 3) else all
        val page = url.queryParameter("page")?.toInt() ?: 1
        // Later pages are skipped by dropping (page - 1) * limit records: page 2 with limit 100
        // skips 100 and takes the remaining 50.
        val limit = url.queryParameter("limit")?.toInt() ?: 100
        when {
            // The path check comes before the device check, so a wrong path gets 404 even for the
            // blocked code.
            url.encodedPath != "/api/apps" -> json(404, "")
            req.getHeader("X-Device-Code") == "00000000" -> json(403, """{"success":false,"error":"Thiết bị bị chặn"}""")
            else -> json(200, """{"success":true,"total":${list.size},"apps":[${
                list.drop((page - 1) * limit).take(limit).joinToString(",")}]}""")
        }
    }

    /**
     * The getter looks the view model up again on each access instead of keeping one reference.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    /**
     * The cast throws unless the state is Loaded, so read this only after waiting for Loaded.
     */
    private val shown get() = (vm.gamesState.value as MainViewModel.GamesState.Loaded).games
    /**
     * Rail items are the nodes with Role.Tab, in tree order; the tests use index 4 for settings
     * and index 5 for exit.
     */
    private val railItems get() = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /** Logs in past the code check the way AppNavigation does after a success: MainScreen as content. */
    private fun start(known: Set<String> = (2..149).map { "$it" }.toSet()) {
        // The default known set holds ids 2 to 149, which leaves 1 and 150 as the only unknown
        // ids; the tests expect these two to be marked new.
        runBlocking { AppPreferences(rule.activity).setKnownUrls(known) }
        rule.activity.setContent {
            A2TTheme {
                // loggedIn starts true and the exit callback sets it false, which replaces
                // MainScreen with LoginScreen.
                var loggedIn by remember { mutableStateOf(true) }
                if (loggedIn) MainScreen("12345678", server.baseUrl, "30 ngày") { loggedIn = false }
                else LoginScreen { _, _, _ -> }
            }
        }
        rule.waitUntil(10_000) { vm.gamesState.value is MainViewModel.GamesState.Loaded }
        // Moves the test clock 500 ms past the load, so that work scheduled on that clock has run
        // before the checks.
        rule.mainClock.advanceTimeBy(500)
    }

    private fun press(key: Key) = rule.onRoot().performKeyInput { pressKey(key) }
    private fun exists(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun gameListReadsEveryPageSortsAndMarksNew() {
        start()
        assertEquals(150, shown.size)
        // The three dated records come first as 3, 2, 1, then undated ones by descending id, so
        // the ISO, space-separated and numeric date forms are all read.
        assertEquals(listOf(3, 2, 1, 150, 149), shown.take(5).map { it.appId })
        assertEquals(setOf(2, 3), shown.filter { it.isVietHoa }.map { it.appId }.toSet())
        assertEquals(setOf(1, 150), shown.filter { it.isNew }.map { it.appId }.toSet())
        assertEquals("UPDATE", shown.first { it.appId == 1 }.gameType) // its title id ends in 0800
        rule.onNodeWithText("Alpha Quest").assertExists()
        // The unmerged tree exposes texts nested inside merged nodes; two games are marked new
        // here.
        rule.onNodeWithText("2", useUnmergedTree = true).assertExists()

        // A reload with firstRun and an empty known set leaves no game counted as new.
        vm.loadGames("12345678", server.baseUrl, emptySet(), firstRun = true)
        rule.waitUntil(10_000) { vm.gamesState.value is MainViewModel.GamesState.Loaded }
        assertEquals(0, vm.getNewCount())

        vm.loadGames("00000000", server.baseUrl, emptySet(), firstRun = false)
        rule.waitUntil(10_000) { exists("Lỗi tải danh sách: Thiết bị bị chặn") }
    }

    @Test fun filtersAndSearchNarrowTheGridAndHoldAcrossReload() {
        start()
        rule.onNodeWithText("Việt hóa").performClick()
        // Gamma comes before beta racer by date, not by alphabet.
        assertEquals(listOf("Gamma", "beta racer"), shown.map { it.name })
        rule.onNodeWithText("Mới").performClick()
        assertEquals(listOf(1, 150), shown.map { it.appId })
        rule.onNodeWithText("Tất cả").performClick()
        // Extra spaces and upper case in the query still find Alpha Quest.
        rule.onNode(hasSetTextAction()).performTextInput("  ALPHA ")
        assertEquals(listOf("Alpha Quest"), shown.map { it.name })

        rule.onNodeWithText("Việt hóa").performClick()
        // Việt hóa together with the Alpha search leaves nothing, so the filter and the query
        // apply together.
        assertEquals(emptyList<Any>(), shown)
        vm.setSearchQuery("Beta")
        vm.loadGames("12345678", server.baseUrl, emptySet(), firstRun = true)
        rule.waitUntil(10_000) { vm.gamesState.value is MainViewModel.GamesState.Loaded }
        // After the reload, the new query and the Việt hóa filter still both apply, leaving only
        // beta racer.
        assertEquals(listOf("beta racer"), shown.map { it.name })
        assertEquals("viet_hoa", vm.activeFilter.value)
    }

    @Test fun gamepadKeysDriveTheScreen() {
        start()
        // ButtonX toggles the panel that carries the Đóng button.
        press(Key.ButtonX)
        rule.onNodeWithText("Đóng").assertExists()
        press(Key.ButtonX)
        assert(!exists("Đóng"))

        // ButtonY toggles focus on the search field.
        press(Key.ButtonY)
        rule.onNode(hasSetTextAction()).assertIsFocused()
        press(Key.ButtonY)
        rule.onNode(hasSetTextAction()).assertIsNotFocused()

        // From all, L1 gives new; two R1 presses then reach viet_hoa and two more come back to
        // all.
        press(Key.ButtonL1)
        assertEquals("new", vm.activeFilter.value)
        press(Key.ButtonR1)
        press(Key.ButtonR1)
        assertEquals("viet_hoa", vm.activeFilter.value)
        press(Key.ButtonR1)
        press(Key.ButtonR1)
        assertEquals("all", vm.activeFilter.value)

        // B closes the search field first, then the downloads panel, then settings.
        press(Key.ButtonX)
        press(Key.ButtonY)
        press(Key.ButtonB)
        rule.onNode(hasSetTextAction()).assertIsNotFocused()
        rule.onNodeWithText("Đóng").assertExists()
        press(Key.ButtonB)
        assert(!exists("Đóng"))
        railItems[4].performClick()
        rule.onNodeWithText("Cài đặt").assertExists()
        press(Key.ButtonB)
        assert(!exists("Cài đặt"))

        rule.onAllNodesWithText("Gamma")[0].requestFocus()
        press(Key.ButtonA)
        // The B press is sent to the TẢI node itself, so B on the open detail closes it.
        rule.onNodeWithText("TẢI").assertExists().performKeyInput { pressKey(Key.ButtonB) }
        assert(!exists("TẢI"))
    }

    @Test fun exitControlReturnsToLogin() {
        start()
        // The login screen's title appearing shows that the exit callback switched the content.
        railItems[5].performClick()
        rule.onNodeWithText("A2T Game Downloader").assertExists()
    }
}
