package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * The refresh token named here is the one the server revokes; Gson leaves out a null one.
 */
data class LogoutRequest(
    @SerializedName("refresh_token")
    val refreshToken: String?,
    @SerializedName("device_id")
    val deviceId: String,
)
