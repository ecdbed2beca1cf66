/*
 * Renders a gamepad-driven login screen: the user enters a fixed-length numeric code on an
 * on-screen keypad instead of a text field. Stored preferences seed the code, server URL and
 * remember flag, and an AuthViewModel supplies the loading, error and success states. Pressing the
 * login box calls vm.login with the code and stored server URL. When the state becomes Success,
 * the code is saved with the remember flag and onLoginSuccess receives the code, the URL and the
 * success state's remainHuman. Focus starts on the first keypad key and moves to the login box
 * once the code reaches full length.
 */
package com.a2t.gamedownloader.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.a2t.gamedownloader.data.api.ApiClient
import com.a2t.gamedownloader.data.local.AppPreferences
import com.a2t.gamedownloader.ui.component.GamepadFocusBox
import com.a2t.gamedownloader.ui.theme.AccentGreen
import com.a2t.gamedownloader.ui.theme.AccentOrange
import com.a2t.gamedownloader.ui.theme.AccentRed
import com.a2t.gamedownloader.ui.theme.DarkBackground
import com.a2t.gamedownloader.ui.theme.DarkBorder
import com.a2t.gamedownloader.ui.theme.DarkInputBg
import com.a2t.gamedownloader.ui.theme.DarkOnSurfaceVariant
import com.a2t.gamedownloader.ui.theme.DarkSurface
import com.a2t.gamedownloader.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.delay

@Composable
fun LoginScreen(onLoginSuccess: (code: String, serverUrl: String, remainHuman: String) -> Unit) {
    val context = LocalContext.current
    // Remembered without keys, so one AppPreferences instance is kept across recompositions
    // instead of being built on every frame.
    val prefs = remember { AppPreferences(context) }
    val vm: AuthViewModel = viewModel()

    // These initial values are shown until each preference flow first emits, so a login pressed
    // before the URL flow emits would send the initial URL.
    val savedCode by prefs.savedCode.collectAsState(initial = "")
    val savedServerUrl by prefs.serverUrl.collectAsState(initial = "http://server.example")
    val savedRemember by prefs.rememberCode.collectAsState(initial = false)

    // Keyed on savedCode, so when the stored code arrives or changes, the state is rebuilt from it
    // and any digits typed before are dropped. The MutableState itself, not just its value, is
    // handed to NumpadKeyAction so the keys can change it.
    val codeState = remember(savedCode) { mutableStateOf(savedCode) }
    val code by codeState
    // Same keyed pattern as the code: a new stored flag resets the local toggle.
    var rememberCode by remember(savedRemember) { mutableStateOf(savedRemember) }

    val uiState by vm.uiState.collectAsState()
    val isLoading = uiState is AuthViewModel.UiState.Loading
    // Login needs exactly TOKEN_DIGITS characters and no request in flight; a shorter code keeps
    // the button disabled.
    val canLogin = !isLoading && code.length == ApiClient.TOKEN_DIGITS

    val numFocus = remember { FocusRequester() }
    val loginFocus = remember { FocusRequester() }

    // Restarts whenever uiState changes and only acts on Success. The login is saved before
    // onLoginSuccess is called, and it uses the code and remember flag current at that
    // recomposition.
    LaunchedEffect(uiState) {
        if (uiState is AuthViewModel.UiState.Success) {
            val state = uiState as AuthViewModel.UiState.Success
            prefs.saveLogin(code, rememberCode)
            onLoginSuccess(code, savedServerUrl, state.remainHuman)
        }
    }

    // The short delay gives the keypad time to be laid out before focus is requested; any
    // exception is swallowed, so a failed request just leaves focus unchanged.
    LaunchedEffect(Unit) {
        delay(120)
        try {
            numFocus.requestFocus()
        } catch (_: Exception) {
        }
    }

    // Runs each time canLogin flips but only acts when it becomes true, so after the last digit
    // focus jumps to the login box and the next confirm press submits; losing canLogin moves focus
    // nowhere.
    LaunchedEffect(canLogin) {
        if (canLogin) {
            delay(80)
            try {
                loginFocus.requestFocus()
            } catch (_: Exception) {
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        OutlinedCard(
            modifier = Modifier.width(360.dp).heightIn(max = 340.dp),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.outlinedCardColors(containerColor = DarkSurface),
            border = BorderStroke(1.dp, DarkBorder),
        ) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "A2T Game Downloader",
                    style = MaterialTheme.typography.headlineMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "D-pad chọn số · A xác nhận",
                    style = MaterialTheme.typography.bodySmall,
                    color = DarkOnSurfaceVariant,
                    textAlign = TextAlign.Center,
                )

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(DarkInputBg, RoundedCornerShape(8.dp))
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Pads the entered code with middle dots to TOKEN_DIGITS, so "123" shows as
                    // 123 followed by one dot for each missing digit.
                    Text(
                        code.padEnd(ApiClient.TOKEN_DIGITS, '·'),
                        style = TextStyle(
                            color = Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 5.sp,
                        ),
                    )
                }

                GamepadFocusBox(
                    onClick = { if (code.length == ApiClient.TOKEN_DIGITS) vm.login(code, savedServerUrl) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .focusRequester(loginFocus),
                    shape = RoundedCornerShape(8.dp),
                    enabled = canLogin,
                ) {
                    // LoginButtonContent returns a function that is called here with this box's
                    // receiver scope and its lambda parameter.
                    LoginButtonContent(canLogin, isLoading)(this, it)
                }

                // Error messages show in red and Loading messages in green; any other state shows
                // no text.
                when (val s = uiState) {
                    is AuthViewModel.UiState.Error -> Text(
                        s.message,
                        color = AccentRed,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                    is AuthViewModel.UiState.Loading -> Text(
                        s.message,
                        color = AccentGreen,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                    else -> {}
                }

                Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    // Rows come from NUMPAD_ROWS, and every key has weight 1, so the three keys in
                    // a row share its width equally.
                    NUMPAD_ROWS.forEachIndexed { rowIdx, row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Keys are disabled while loading, so the code cannot change during a
                            // request. Only the key at row 0, column 0 gets numFocus, which the
                            // startup effect targets.
                            row.forEachIndexed { colIdx, key ->
                                GamepadFocusBox(
                                    onClick = NumpadKeyAction(codeState, key),
                                    modifier = Modifier.weight(1f).height(32.dp)
                                        .then(
                                            if (rowIdx == 0 && colIdx == 0) Modifier.focusRequester(numFocus) else Modifier
                                        ),
                                    shape = RoundedCornerShape(6.dp),
                                    enabled = !isLoading,
                                ) {
                                    // Backspace is tinted red and C orange to set them apart from
                                    // the digits.
                                    Text(
                                        key,
                                        style = MaterialTheme.typography.titleMedium,
                                        color = when (key) {
                                            "⌫" -> AccentRed
                                            "C" -> AccentOrange
                                            else -> Color.White
                                        },
                                    )
                                }
                            }
                        }
                    }
                }

                // Toggling only changes local state; the flag is written to preferences only when
                // a login succeeds, through saveLogin.
                GamepadFocusBox(
                    onClick = { rememberCode = !rememberCode },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(6.dp),
                    enabled = !isLoading,
                ) {
                    Text(
                        if (rememberCode) "✓ Lưu mã lần sau" else "Lưu mã lần sau",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (rememberCode) AccentGreen else Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Four rows of three in phone keypad order, with the two edit keys flanking 0 on the bottom row;
 * "1", the first entry, is the key that receives initial focus.
 */
private val NUMPAD_ROWS = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("⌫", "0", "C"))
