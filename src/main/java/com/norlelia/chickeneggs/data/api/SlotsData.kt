/*
 * Holds the DeliverySlot list carried under the "slots" key inside a SlotsResponse.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class SlotsData(
    @SerializedName("slots")
    val slots: List<DeliverySlot>,
)
