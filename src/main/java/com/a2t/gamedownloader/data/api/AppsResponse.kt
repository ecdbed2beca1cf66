/*
 * Backend reply carrying a list of apps, a total count and success or error fields.
 */
package com.a2t.gamedownloader.data.api

data class AppsResponse(
    val success: Boolean = false,
    val error: String = "",
    val apps: List<BackendApp> = emptyList(),
    val total: Int = 0
)
