package com.a2t.gamedownloader.ui.screen

import androidx.compose.runtime.MutableState

/**
 * Click action for a numpad key.
 */
class NumpadKeyAction(
    private val code: MutableState<String>,
    private val key: String
) : () -> Unit {

    override fun invoke() {
        // All editing of the code string goes through handleNumpadKey with this key.
        handleNumpadKey(code, key)
    }
}
