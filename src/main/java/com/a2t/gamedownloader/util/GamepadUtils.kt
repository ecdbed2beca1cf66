/*
 * Sorts key codes into the app's gamepad actions. Confirm accepts A, D-pad center and both Enter
 * keys. Cancel accepts B, Back and Escape. X, Y, L1 and R1 each match only their own button.
 */
package com.a2t.gamedownloader.util

import android.view.KeyEvent

/** Maps gamepad and keyboard key codes to the app's actions. */
object GamepadUtils {
    fun isConfirm(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_BUTTON_A ||
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ||
        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

    fun isCancel(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_BUTTON_B ||
        keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE

    fun isX(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_BUTTON_X
    fun isY(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_BUTTON_Y
    fun isL1(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_BUTTON_L1
    fun isR1(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_BUTTON_R1
}
