package com.a2t.gamedownloader.ui.screen

import androidx.compose.runtime.MutableState

/**
 * Click action that toggles the remember checkbox.
 */
class ToggleRememberAction(
    private val rememberChecked: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // Reads the current value on each click and writes its negation, so repeated clicks
        // alternate true and false.
        setRememberCheckedValue(rememberChecked, !rememberCheckedValue(rememberChecked))
    }
}
