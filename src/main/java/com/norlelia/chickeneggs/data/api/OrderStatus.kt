/*
 * Gson reads each order status string into the constant with the same name. The enum adds no
 * behaviour of its own, so a constant's ordinal follows the order of declaration.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Declared in lifecycle order; Gson turns a status string outside these six into null.
 */
enum class OrderStatus {
    @SerializedName("CREATED") CREATED,
    @SerializedName("CONFIRMED") CONFIRMED,
    @SerializedName("PREPARING") PREPARING,
    @SerializedName("OUT_FOR_DELIVERY") OUT_FOR_DELIVERY,
    @SerializedName("DELIVERED") DELIVERED,
    @SerializedName("CANCELLED") CANCELLED
}
