package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * The signed-in customer as auth/verify-otp and auth/me return it; TokenManager keeps it as JSON.
 */
data class AuthUser(
    @SerializedName("id")
    val id: String,
    @SerializedName("phone_number")
    val phoneNumber: String?,
)
