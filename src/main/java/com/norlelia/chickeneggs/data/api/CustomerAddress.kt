package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only id is always present; callers treat a null is_default as not default.
 */
data class CustomerAddress(
    @SerializedName("id")
    val id: String,
    @SerializedName("label")
    val label: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("phone")
    val phone: String?,
    @SerializedName("address_line1")
    val addressLine1: String?,
    @SerializedName("address_line2")
    val addressLine2: String?,
    @SerializedName("landmark")
    val landmark: String?,
    @SerializedName("city")
    val city: String?,
    @SerializedName("state")
    val state: String?,
    @SerializedName("pincode")
    val pincode: String?,
    @SerializedName("lat")
    val lat: Double?,
    @SerializedName("lng")
    val lng: Double?,
    @SerializedName("delivery_instructions")
    val deliveryInstructions: String?,
    @SerializedName("is_default")
    val isDefault: Boolean?,
)
