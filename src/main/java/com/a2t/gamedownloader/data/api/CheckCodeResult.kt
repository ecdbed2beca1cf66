/*
 * Result of a code check, in which only ok has no default and must always be given.
 */
package com.a2t.gamedownloader.data.api

data class CheckCodeResult(
    val ok: Boolean,
    val status: String = "",
    val message: String = "",
    val remainHuman: String = "",
    val expiresDate: String = ""
)
