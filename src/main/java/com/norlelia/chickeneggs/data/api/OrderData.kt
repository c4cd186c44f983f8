package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * A flat view of an order: status names and rupee amounts as strings (Gson also reads JSON numbers
 * into them). The place and capture replies carry it as "data"; the repository also builds it.
 */
data class OrderData(
    @SerializedName("order_id") val orderId: String,
    @SerializedName("status") val status: String,
    @SerializedName("payment_status") val paymentStatus: String,
    @SerializedName("total_amount") val totalAmount: String,
    @SerializedName("payable_amount") val payableAmount: String,
    @SerializedName("items") val items: List<OrderItemData>? = null,
    @SerializedName("delivery_address_summary") val deliveryAddress: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
