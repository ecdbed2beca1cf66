/*
 * Holds the values LoginScreen reports on success, passed unchanged into MainScreen.
 */
package com.a2t.gamedownloader.ui.nav

data class AuthState(
    val code: String,
    val serverUrl: String,
    val remainHuman: String
)
