/*
 * Reply envelope for a slots request: SlotsData under "data" and an optional CustomerMeta under
 * "meta".
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class SlotsResponse(
    @SerializedName("data")
    val data: SlotsData,
    @SerializedName("meta")
    val meta: CustomerMeta? = null,
)
