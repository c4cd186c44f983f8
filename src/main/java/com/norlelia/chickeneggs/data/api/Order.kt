package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * One row of the orders list; the full order with items is OrderDetail.
 */
data class Order(
    @SerializedName("order_id") val orderId: String,
    @SerializedName("status") val status: OrderStatus,
    @SerializedName("payment_status") val paymentStatus: PaymentStatus,
    @SerializedName("total_amount") val totalAmount: Double,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("payment_mode") val paymentMode: String? = null,
    @SerializedName("delivery_date") val deliveryDate: String? = null,
    @SerializedName("delivery_slot_name") val deliverySlotName: String? = null,
    @SerializedName("delivery_address_summary") val deliveryAddressSummary: String? = null,
    @SerializedName("razorpay_order_id") val razorpayOrderId: String? = null
)
