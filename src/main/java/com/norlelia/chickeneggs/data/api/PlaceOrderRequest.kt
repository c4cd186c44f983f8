/*
 * Body for placing an order with items, address, pincode, slot and payment mode; use_wallet_amount
 * is sent as 0 unless set.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class PlaceOrderRequest(
    @SerializedName("items") val items: List<OrderItemRequest>,
    @SerializedName("address_id") val addressId: String,
    @SerializedName("pincode") val pincode: String,
    @SerializedName("slot_id") val slotId: String,
    @SerializedName("payment_mode") val paymentMode: String,
    @SerializedName("use_wallet_amount") val useWalletAmount: Int = 0
)
