package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Asks the gateway for a payment order for one of our orders; amount is in rupees.
 */
data class RazorpayOrderRequest(
    @SerializedName("order_id") val orderId: String,
    @SerializedName("amount") val amount: Double
)
