package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Envelope meta of the customer and fulfillment responses; nothing reads it beyond parsing.
 */
data class CustomerMeta(
    @SerializedName("request_id")
    val requestId: String? = null,
)
