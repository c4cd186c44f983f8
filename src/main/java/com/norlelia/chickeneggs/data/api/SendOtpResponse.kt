/*
 * Gson wrapper for a send-OTP reply: a SendOtpData payload under "data" plus an optional Meta
 * under "meta".
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class SendOtpResponse(
    @SerializedName("data")
    val data: SendOtpData,
    @SerializedName("meta")
    val meta: Meta? = null,
)
