package com.a2t.gamedownloader.util

/**
 * This strips slashes and Windows-reserved and control characters, e.g. "Rừng: Sâu?" becomes "Rừng
 * Sâu".
 */
private val UNSAFE_FILENAME_CHARS = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")

/** Drops the characters a file system refuses, trims the rest; never empty. */
fun String.toSafeFilename(): String = replace(UNSAFE_FILENAME_CHARS, "").trim().ifEmpty { "game" }
