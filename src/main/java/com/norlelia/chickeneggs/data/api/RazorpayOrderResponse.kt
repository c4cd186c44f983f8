package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Sent bare, without a "data" wrapper. amount is in paise, as the gateway's checkout takes it.
 */
data class RazorpayOrderResponse(
    @SerializedName("razorpay_order_id") val razorpayOrderId: String,
    @SerializedName("amount") val amount: Long,
    @SerializedName("currency") val currency: String? = null
)
