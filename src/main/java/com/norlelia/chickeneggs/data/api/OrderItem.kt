package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * price and tax are per unit; total is the line total when the server sends one.
 */
data class OrderItem(
    @SerializedName("variant_id") val variantId: String,
    @SerializedName("product_name") val productName: String,
    @SerializedName("variant_name") val variantName: String? = null,
    @SerializedName("sku") val sku: String? = null,
    @SerializedName("qty") val qty: Int,
    @SerializedName("price") val price: Double,
    @SerializedName("tax") val tax: Double? = null,
    @SerializedName("total") val total: Double? = null
)
