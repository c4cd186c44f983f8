/*
 * Gson model for the "data" object, holding the address list under "items".
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class AddressListData(
    @SerializedName("items")
    val items: List<CustomerAddress>
)
