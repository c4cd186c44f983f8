package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * The three values the payment gateway hands back on a successful payment.
 */
data class CapturePaymentRequest(
    @SerializedName("razorpay_payment_id") val razorpayPaymentId: String,
    @SerializedName("razorpay_order_id") val razorpayOrderId: String,
    @SerializedName("razorpay_signature") val razorpaySignature: String
)
