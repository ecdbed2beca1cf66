/*
 * Robolectric UI tests of the login screen against a local MockWebServer whose replies depend on
 * the X-Device-Code header. Each refusal case types a code on the on-screen numpad, presses the
 * login button and waits for the matching message. The server URL has to be written into
 * AppPreferences before the first login. The second test checks that a code saved with remember is
 * shown again after the activity is recreated.
 */
package com.a2t.gamedownloader

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.a2t.gamedownloader.data.local.AppPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val server = backend { req ->
        val code = req.getHeader("X-Device-Code")
        when {
            // Any request to the activation path gets 404 whatever its code, so the code cases
            // below apply only to other paths.
            req.path == "/api/device/tinfoil-activate" -> json(404, "{}")
            code == "11112222" -> json(200, """{"success":true,"status":"expired","subscription_expires_at":"2026-01-31"}""")
            code == "33334444" -> json(200, """{"success":true,"is_activated":false}""")
            code == "55556666" -> json(403, """{"error":"Code đã bị khóa"}""")
            else -> json(401, "{}")
        }
    }

    /**
     * Each character is looked up as a node with that text, so every character must be a visible
     * key label.
     */
    private fun type(keys: String) = keys.forEach { rule.onNodeWithText(it.toString()).performScrollTo().performClick() }

    private fun loginShows(code: String, message: String) {
        // The leading C clears whatever the previous call left in the field before the eight
        // digits go in.
        type("C$code")
        rule.onNodeWithText("Đăng nhập  (A)").performScrollTo().performClick()
        // With substring matching, a message followed by more text, such as the connection error
        // and its detail, still matches.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(message, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun codesAreRefusedWithTheirMessages() {
        runBlocking { AppPreferences(rule.activity).setServerUrl(server.baseUrl) }
        rule.waitForIdle()
        // The numpad keeps at most 8 digits; ⌫ drops one, C clears; the button waits for 8.
        type("1234567")
        rule.onNodeWithText("1234567·").assertExists()
        rule.onNodeWithText("Nhập đủ 8 số").performClick()
        type("89")
        rule.onNodeWithText("12345678").assertExists()
        type("⌫")
        rule.onNodeWithText("1234567·").assertExists()
        // Pressing the button while it showed its eight-digit prompt sent nothing.
        assertEquals(0, server.requestCount)

        loginShows("11112222", "Code hết hạn: 2026-01-31")
        loginShows("33334444", "Code chưa kích hoạt.")
        loginShows("55556666", "Code đã bị khóa")
        loginShows("77778888", "Không tìm thấy code.")
        // Once the server is down, the same code must end in the connection-error message instead
        // of the expired one.
        server.shutdown()
        loginShows("11112222", "Lỗi kết nối:")
    }

    @Test fun rememberedCodeFillsTheNextStart() {
        val prefs = AppPreferences(rule.activity)
        runBlocking { prefs.saveLogin("24681357", remember = true) }
        rule.activityRule.scenario.recreate()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("24681357").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("✓ Lưu mã lần sau").assertExists()
        runBlocking { prefs.clearLogin() } // the preferences store lives as long as the test process
    }
}
