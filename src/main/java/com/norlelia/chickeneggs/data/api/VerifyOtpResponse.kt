/*
 * Gson model for an OTP verification response with optional metadata.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class VerifyOtpResponse(
    @SerializedName("data") val data: VerifyOtpData,
    @SerializedName("meta") val meta: Meta? = null
)
