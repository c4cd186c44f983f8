/*
 * Payload of a send-OTP reply: whether the code was sent, over which channel, how many seconds it
 * lasts, and an optional otp_for_testing value.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class SendOtpData(
    @SerializedName("otp_sent")
    val otpSent: Boolean,
    @SerializedName("channel")
    val channel: String?,
    @SerializedName("expires_in_seconds")
    val expiresInSeconds: Int?,
    @SerializedName("otp_for_testing")
    val otpForTesting: String? = null,
)
