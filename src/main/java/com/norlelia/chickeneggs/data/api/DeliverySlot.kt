package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * One delivery slot of a day; times are 24-hour "HH:mm" and label may be absent.
 */
data class DeliverySlot(
    @SerializedName("slot_id")
    val slotId: String,
    @SerializedName("label")
    val label: String?,
    @SerializedName("start_time")
    val startTime: String,
    @SerializedName("end_time")
    val endTime: String,
    @SerializedName("available")
    val available: Boolean,
) {
    /** The id to send as slot_id when the order is placed. */
    fun effectiveSlotId(): String = slotId
}
