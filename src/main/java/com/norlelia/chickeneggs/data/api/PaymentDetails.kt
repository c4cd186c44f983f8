/*
 * Holds an order's price breakdown as Gson reads it; discount and wallet_amount_used may be null,
 * and the other amounts are non-null Doubles.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class PaymentDetails(
    @SerializedName("subtotal") val subtotal: Double,
    @SerializedName("tax") val tax: Double,
    @SerializedName("delivery_charges") val deliveryCharges: Double,
    @SerializedName("discount") val discount: Double?,
    @SerializedName("wallet_amount_used") val walletAmountUsed: Double?,
    @SerializedName("total_amount") val totalAmount: Double
)
