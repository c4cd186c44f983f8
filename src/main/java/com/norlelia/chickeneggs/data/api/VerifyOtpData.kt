package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * The "data" of a successful verify-otp: the new tokens and the customer they belong to.
 */
data class VerifyOtpData(
    @SerializedName("tokens")
    val tokens: AuthTokens,
    @SerializedName("user")
    val user: AuthUser,
)
