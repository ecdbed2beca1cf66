/*
 * Status reply from the backend, parsed by Gson, with SerializedName mapping the snake_case keys.
 */
package com.a2t.gamedownloader.data.api

import com.google.gson.annotations.SerializedName

/**
 * success defaults to true here, unlike AppsResponse, and subscriptionExpiresAt is the only
 * nullable field, so code that reads it must handle null.
 */
data class StatusResponse(
    val success: Boolean = true,
    val status: String = "",
    val human: String = "",
    @SerializedName("remain_human")              val remainHuman: String = "",
    @SerializedName("subscription_expires_at")   val subscriptionExpiresAt: String? = null,
    @SerializedName("expires_at")                val expiresAt: Long = 0,
    val error: String = "",
    @SerializedName("is_activated")              val isActivated: Boolean = false,
    @SerializedName("subscription_active")       val subscriptionActive: Boolean = false
)
