/*
 * Gson envelope for an address list reply, with the required data object and an optional meta
 * object.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class AddressListResponse(
    @SerializedName("data")
    val data: AddressListData,
    @SerializedName("meta")
    val meta: CustomerMeta? = null
)
