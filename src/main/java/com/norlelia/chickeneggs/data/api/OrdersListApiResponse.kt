/*
 * Wraps a page of orders under "data"; data is null when absent.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class OrdersListApiResponse(
    @SerializedName("data") val data: OrdersListResponse?
)
