package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * One page of products; page counts from 1 and total counts every matching product.
 */
data class ProductListData(
    @SerializedName("items")
    val items: List<CatalogProduct>,
    @SerializedName("page")
    val page: Int,
    @SerializedName("limit")
    val limit: Int,
    @SerializedName("total")
    val total: Int,
)
