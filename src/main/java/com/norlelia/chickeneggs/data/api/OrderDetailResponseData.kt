/*
 * Carries the parsed order, whichever JSON shape it came in.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class OrderDetailResponseData(
    @SerializedName("order") val order: OrderDetail
)
