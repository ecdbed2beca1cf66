/*
 * Tells whether entry offsets are added to dataOffset or used as file positions.
 */
package com.a2t.gamedownloader.data.local

internal enum class PackOffsetMode {
    RELATIVE_TO_DATA,
    ABSOLUTE_FILE,
}
