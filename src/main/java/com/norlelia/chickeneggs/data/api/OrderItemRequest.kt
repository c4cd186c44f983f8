package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * One cart line of a new order; the server prices it from the catalog.
 */
data class OrderItemRequest(
    @SerializedName("variant_id") val variantId: String,
    @SerializedName("qty") val qty: Int
)
