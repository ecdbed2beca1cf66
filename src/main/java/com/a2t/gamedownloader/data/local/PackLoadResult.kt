/*
 * Holds parsed pack entries, keyed by title id, as (offset, size) pairs.
 */
package com.a2t.gamedownloader.data.local

internal data class PackLoadResult(
    val entries: Map<Long, Pair<Long, Int>>,
    val dataOffset: Long,
    val mode: PackOffsetMode,
)
