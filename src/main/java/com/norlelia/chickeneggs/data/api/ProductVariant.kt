package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * One purchasable size of a product, e.g. net_weight 500.0 with unit "gm"; prices are in rupees.
 */
data class ProductVariant(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("net_weight")
    val netWeight: Double,
    @SerializedName("unit")
    val unit: String,
    @SerializedName("sale_price")
    val salePrice: Double,
    @SerializedName("mrp")
    val mrp: Double,
)
