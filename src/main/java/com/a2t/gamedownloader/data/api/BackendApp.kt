/*
 * One app entry as sent by the backend, with Gson's SerializedName mapping the snake_case JSON
 * keys onto camelCase fields.
 */
package com.a2t.gamedownloader.data.api

import com.google.gson.annotations.SerializedName

/**
 * The file size is a Long, so sizes above the Int range fit without overflow.
 */
data class BackendApp(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    val author: String = "",
    @SerializedName("file_name")   val fileName: String = "",
    @SerializedName("title_id") val titleId: String = "",
    @SerializedName("file_size")   val fileSize: Long = 0L,
    @SerializedName("cover_url")   val coverUrl: String = "",
    val icon: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("updated_at") val updatedAt: String = ""
)
