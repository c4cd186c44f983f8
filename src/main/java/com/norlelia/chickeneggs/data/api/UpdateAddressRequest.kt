package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Null fields are left out of the body, so they keep their stored values.
 */
data class UpdateAddressRequest(
    @SerializedName("label")
    val label: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("phone")
    val phone: String? = null,
    @SerializedName("address_line1")
    val addressLine1: String? = null,
    @SerializedName("address_line2")
    val addressLine2: String? = null,
    @SerializedName("landmark")
    val landmark: String? = null,
    @SerializedName("city")
    val city: String? = null,
    @SerializedName("state")
    val state: String? = null,
    @SerializedName("pincode")
    val pincode: String? = null,
    @SerializedName("lat")
    val lat: Double? = null,
    @SerializedName("lng")
    val lng: Double? = null,
    @SerializedName("delivery_instructions")
    val deliveryInstructions: String? = null,
)
