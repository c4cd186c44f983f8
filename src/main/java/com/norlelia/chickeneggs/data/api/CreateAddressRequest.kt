package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Optional fields default to null and Gson leaves them out; without is_default the server decides.
 */
data class CreateAddressRequest(
    @SerializedName("label")
    val label: String,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("phone")
    val phone: String? = null,
    @SerializedName("address_line1")
    val addressLine1: String,
    @SerializedName("address_line2")
    val addressLine2: String? = null,
    @SerializedName("landmark")
    val landmark: String? = null,
    @SerializedName("city")
    val city: String,
    @SerializedName("state")
    val state: String,
    @SerializedName("pincode")
    val pincode: String,
    @SerializedName("lat")
    val lat: Double,
    @SerializedName("lng")
    val lng: Double,
    @SerializedName("delivery_instructions")
    val deliveryInstructions: String? = null,
    @SerializedName("is_default")
    val isDefault: Boolean? = null,
)
