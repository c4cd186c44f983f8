/*
 * Outer response wrapper whose nullable data holds the order payload.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class OrderDetailApiResponse(
    @SerializedName("data") val data: OrderDetailResponseData?
)
