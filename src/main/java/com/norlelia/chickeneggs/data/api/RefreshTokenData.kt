package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * A rotating server sends a new refresh token; without one the stored refresh token stays.
 */
data class RefreshTokenData(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("access_expires_in_seconds")
    val accessExpiresInSeconds: Int,
    @SerializedName("refresh_token")
    val refreshToken: String? = null,
    @SerializedName("refresh_expires_in_seconds")
    val refreshExpiresInSeconds: Int? = null,
)
