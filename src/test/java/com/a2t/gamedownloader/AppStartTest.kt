/*
 * Starts MainActivity under Robolectric and checks the first screen. The downloads notification
 * channel must already exist when the activity runs. The login screen must show the app title, the
 * numpad keys 0, 1 and 9, backspace, C, and the prompt to enter all 8 digits.
 */
package com.a2t.gamedownloader

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsLoginAndCreatesChannel() {
        val nm = rule.activity.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(A2TApp.CHANNEL_DOWNLOADS))
        rule.onNodeWithText("A2T Game Downloader").assertExists()
        for (key in listOf("0", "1", "9", "⌫", "C")) rule.onNodeWithText(key).assertExists()
        rule.onNodeWithText("Nhập đủ 8 số").assertExists()
    }
}
