package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Returned when an address is created or updated: the address as stored.
 */
data class AddressResponse(
    @SerializedName("data")
    val data: CustomerAddress,
    @SerializedName("meta")
    val meta: CustomerMeta? = null,
)
