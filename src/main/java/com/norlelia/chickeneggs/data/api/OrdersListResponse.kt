package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * The "data" of GET orders: one page, newest first; has_more tells whether a next page exists.
 */
data class OrdersListResponse(
    @SerializedName("items") val items: List<Order>,
    @SerializedName("page") val page: Int,
    @SerializedName("limit") val limit: Int,
    @SerializedName("total") val total: Int,
    @SerializedName("has_more") val hasMore: Boolean
)
