package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Gson leaves out null fields, so only the fields given are changed; dob is "YYYY-MM-DD".
 */
data class UpdateProfileRequest(
    @SerializedName("name")
    val name: String?,
    @SerializedName("email")
    val email: String?,
    @SerializedName("gender")
    val gender: String?,
    @SerializedName("dob")
    val dob: String?,
)
