/*
 * Small helpers over the login screen's state holders. handleNumpadKey edits the entered code.
 * Backspace drops the last character and C clears the code. Any other key is appended only while
 * the code is shorter than ApiClient.TOKEN_DIGITS and the key is all digits.
 */
package com.a2t.gamedownloader.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.a2t.gamedownloader.data.api.ApiClient

internal fun codeValue(code: MutableState<String>): String = code.value

internal fun savedServerUrlValue(savedServerUrl: State<String>): String = savedServerUrl.value

internal fun handleNumpadKey(code: MutableState<String>, key: String) {
    when {
        key == "⌫" -> if (code.value.isNotEmpty()) code.value = code.value.dropLast(1)
        key == "C" -> code.value = ""
        code.value.length < ApiClient.TOKEN_DIGITS -> if (key.all { it.isDigit() }) code.value += key
    }
}

internal fun rememberCheckedValue(rememberChecked: MutableState<Boolean>): Boolean = rememberChecked.value

internal fun setRememberCheckedValue(rememberChecked: MutableState<Boolean>, value: Boolean) {
    rememberChecked.value = value
}
