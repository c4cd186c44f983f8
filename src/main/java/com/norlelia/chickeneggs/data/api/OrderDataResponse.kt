package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Reply of placing an order and of capturing its payment.
 */
data class OrderDataResponse(
    @SerializedName("data") val data: OrderData?
)
