/*
 * Holds one order as Gson reads it, with each snake_case JSON key tied to a Kotlin property by
 * @SerializedName. Money values are Doubles, while timestamps and the delivery date stay raw
 * strings. Address, slot, payment and cancellation details arrive as optional nested objects. The
 * order object can come wrapped under "order" or bare, as OrderDetailResponseDataDeserializer
 * handles both.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Seven properties have no default and must be passed when building one in code: orderId, status,
 * paymentStatus, totalAmount, payableAmount, items and createdAt.
 */
data class OrderDetail(
    @SerializedName("order_id") val orderId: String,
    @SerializedName("status") val status: OrderStatus,
    @SerializedName("payment_status") val paymentStatus: PaymentStatus,
    @SerializedName("total_amount") val totalAmount: Double,
    @SerializedName("payable_amount") val payableAmount: Double,
    @SerializedName("wallet_used") val walletUsed: Double? = 0.0,
    @SerializedName("items") val items: List<OrderItem>?,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("customer_id") val customerId: String? = null,
    @SerializedName("payment_mode") val paymentMode: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("delivery_date") val deliveryDate: String? = null,
    @SerializedName("delivery_slot_name") val deliverySlotName: String? = null,
    @SerializedName("delivery_address_summary") val deliveryAddressSummary: String? = null,
    @SerializedName("delivery_address") val deliveryAddress: DeliveryAddress? = null,
    @SerializedName("slot_details") val slotDetails: SlotDetails? = null,
    @SerializedName("payment_details") val paymentDetails: PaymentDetails? = null,
    @SerializedName("cancellation_details") val cancellationDetails: CancellationDetails? = null,
    @SerializedName("razorpay_order_id") val razorpayOrderId: String? = null,
    @SerializedName("razorpay_payment_id") val razorpayPaymentId: String? = null,
    @SerializedName("razorpay_signature") val razorpaySignature: String? = null
)
