/*
 * Payment states, each mapped by Gson to the same uppercase string.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

enum class PaymentStatus {
    @SerializedName("PENDING") PENDING,
    @SerializedName("PAID") PAID,
    @SerializedName("FAILED") FAILED,
    @SerializedName("REFUNDED") REFUNDED
}
