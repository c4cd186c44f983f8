/*
 * A page of orders together with its separate pagination counts.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class OrderListData(
    @SerializedName("items") val items: List<OrderData>,
    @SerializedName("pagination") val pagination: PaginationData
)
