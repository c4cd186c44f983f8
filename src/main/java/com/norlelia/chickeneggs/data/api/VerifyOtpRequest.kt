package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * otp is the code as typed; phone_number holds the 10 digits without the country code.
 */
data class VerifyOtpRequest(
    @SerializedName("phone_country_code")
    val phoneCountryCode: String,
    @SerializedName("phone_number")
    val phoneNumber: String,
    @SerializedName("otp")
    val otp: String,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("device_info")
    val deviceInfo: DeviceInfo,
)
