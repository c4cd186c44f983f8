package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only the status of a logout matters, so the body's "data" is not modelled.
 */
data class LogoutResponse(
    @SerializedName("meta")
    val meta: Meta? = null,
)
