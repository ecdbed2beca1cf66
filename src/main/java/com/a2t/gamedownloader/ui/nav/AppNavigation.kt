/*
 * Chooses between the login and main screens from one nullable auth value: login success fills it,
 * logout clears it, and each change recomposes to show the other screen.
 */
package com.a2t.gamedownloader.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.a2t.gamedownloader.ui.screen.LoginScreen
import com.a2t.gamedownloader.ui.screen.MainScreen

@Composable
fun AppNavigation() {
    // Held with remember only, so it lasts for this composition and is not restored after the
    // activity is recreated.
    var authState by remember { mutableStateOf<AuthState?>(null) }

    if (authState == null) {
        LoginScreen(
            onLoginSuccess = { code, serverUrl, remainHuman ->
                authState = AuthState(code, serverUrl, remainHuman)
            }
        )
    } else {
        MainScreen(
            authCode = authState!!.code,
            serverUrl = authState!!.serverUrl,
            remainHuman = authState!!.remainHuman,
            onLogout = {
                authState = null
            }
        )
    }
}
