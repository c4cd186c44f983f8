package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * cancelled_at is an ISO-8601 UTC timestamp; cancelled_by names who cancelled, e.g. "CUSTOMER".
 */
data class CancellationDetails(
    @SerializedName("cancelled_at") val cancelledAt: String,
    @SerializedName("cancelled_by") val cancelledBy: String,
    @SerializedName("reason") val reason: String? = null
)
