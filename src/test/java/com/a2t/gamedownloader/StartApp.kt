/*
 * A manual run helper rather than a check: it asserts nothing and fails only when the server
 * property is missing or a wait times out. An empty compose rule is used because ActivityScenario
 * launches the activity only after the server URL is stored, so the setting is in place before
 * MainActivity starts. Native graphics mode lets the decor view draw real pixels into the bitmap.
 */
package com.a2t.gamedownloader

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.a2t.gamedownloader.data.local.AppPreferences
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host here, Robolectric (README): mvn -B test -Dtest=StartApp -Dserver=URL [-Dcode=8 digits].
 * Points the app's server setting at URL, launches MainActivity, types the code if one is given,
 * prints the texts on screen and saves a picture of it to target/start-app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val server = System.getProperty("server") ?: error("-Dserver=http://127.0.0.1:PORT is needed")
        runBlocking { AppPreferences(ApplicationProvider.getApplicationContext()).setServerUrl(server) }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        // Each character is tapped as the key with that text, and the field is not cleared first.
        System.getProperty("code")?.let { code ->
            code.forEach { rule.onNodeWithText(it.toString()).performScrollTo().performClick() }
            rule.onNodeWithText("Đăng nhập  (A)").performScrollTo().performClick()
            // Waits up to 30 s for the connecting text to disappear, so the output shows the
            // login's outcome rather than its progress state.
            rule.waitUntil(30_000) {
                rule.onAllNodesWithText("Đang kết nối...").fetchSemanticsNodes().isEmpty()
            }
        }
        // The unmerged tree lists texts that are merged into buttons, and one node can hold
        // several texts, hence flatMap.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("== Screen texts ==\n" + texts.joinToString("\n"))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size. PNG is lossless, so the quality
            // argument of 100 has no effect.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative, so the file lands under the working directory of the test run.
            val png = File("target/start-app.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Picture: ${png.absolutePath} ==")
        }
    }
}
