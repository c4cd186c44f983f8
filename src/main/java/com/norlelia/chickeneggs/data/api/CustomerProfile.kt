package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every field may be null or blank until the customer completes the profile; dob is "YYYY-MM-DD".
 */
data class CustomerProfile(
    @SerializedName("name")
    val name: String?,
    @SerializedName("email")
    val email: String?,
    @SerializedName("gender")
    val gender: String?,
    @SerializedName("dob")
    val dob: String?,
)
