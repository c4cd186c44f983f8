package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * The token pair issued by auth/verify-otp.
 */
data class AuthTokens(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("refresh_token")
    val refreshToken: String,
)
