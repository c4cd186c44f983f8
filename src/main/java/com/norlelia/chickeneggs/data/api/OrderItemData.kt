package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * An order line in OrderData, amounts as strings; total is the line total.
 */
data class OrderItemData(
    @SerializedName("variant_id") val variantId: String,
    @SerializedName("product_name") val productName: String,
    @SerializedName("variant_name") val variantName: String,
    @SerializedName("qty") val qty: Int,
    @SerializedName("price") val price: String,
    @SerializedName("total") val total: String
)
