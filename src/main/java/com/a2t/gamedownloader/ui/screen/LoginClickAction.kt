/*
 * Sends a login request to the AuthViewModel each time it is invoked, using the code and saved
 * server URL read from their state holders at that moment.
 */
package com.a2t.gamedownloader.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.a2t.gamedownloader.ui.viewmodel.AuthViewModel

/**
 * Click action for the login button.
 */
class LoginClickAction(
    private val viewModel: AuthViewModel,
    private val code: MutableState<String>,
    private val savedServerUrl: State<String>
) : () -> Unit {

    override fun invoke() {
        viewModel.login(codeValue(code), savedServerUrlValue(savedServerUrl))
    }
}
