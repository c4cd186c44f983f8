/*
 * Gson model of one delivery slot: id, name and delivery date are non-null strings, while start
 * and end times may be null.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class SlotDetails(
    @SerializedName("slot_id")
    val slotId: String,
    @SerializedName("slot_name")
    val slotName: String,
    @SerializedName("delivery_date")
    val deliveryDate: String,
    @SerializedName("start_time")
    val startTime: String?,
    @SerializedName("end_time")
    val endTime: String?,
)
