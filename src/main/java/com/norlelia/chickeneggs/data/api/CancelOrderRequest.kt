package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Gson leaves out a null reason.
 */
data class CancelOrderRequest(
    @SerializedName("reason") val reason: String? = null
)
