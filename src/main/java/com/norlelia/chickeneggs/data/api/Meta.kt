package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Envelope meta of the auth responses; nothing reads it beyond parsing.
 */
data class Meta(
    @SerializedName("request_id")
    val requestId: String? = null,
)
