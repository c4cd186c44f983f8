/*
 * Reply to a set-default call, holding SetDefaultResponseData under "data" and an optional
 * CustomerMeta under "meta".
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class SetDefaultResponse(
    @SerializedName("data")
    val data: SetDefaultResponseData,
    @SerializedName("meta")
    val meta: CustomerMeta? = null,
)
