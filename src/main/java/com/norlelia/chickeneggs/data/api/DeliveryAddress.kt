package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * The address copied onto an order; any part may be missing.
 */
data class DeliveryAddress(
    @SerializedName("name") val name: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("address_line1") val addressLine1: String? = null,
    @SerializedName("address_line2") val addressLine2: String? = null,
    @SerializedName("landmark") val landmark: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("state") val state: String? = null,
    @SerializedName("pincode") val pincode: String? = null
)
