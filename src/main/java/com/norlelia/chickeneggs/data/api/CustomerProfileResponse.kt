package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Returned by both GET and PUT customers/me.
 */
data class CustomerProfileResponse(
    @SerializedName("data")
    val data: CustomerProfile,
    @SerializedName("meta")
    val meta: CustomerMeta? = null,
)
