/*
 * Bundles the fetched apps with a separate set of Int ids, the same type as BackendApp.id.
 */
package com.a2t.gamedownloader.data.api

data class GameListResult(
    val apps: List<BackendApp>,
    val games2Ids: Set<Int>
)
