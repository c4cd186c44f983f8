/*
 * Request body for sending an OTP, with each field mapped to a snake_case JSON key by Gson.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only the phone country code and number must be given; channel defaults to "SMS", platform to
 * "ANDROID", and device id and app version to null.
 */
data class SendOtpRequest(
    @SerializedName("phone_country_code")
    val phoneCountryCode: String,
    @SerializedName("phone_number")
    val phoneNumber: String,
    @SerializedName("channel")
    val channel: String = "SMS",
    @SerializedName("device_id")
    val deviceId: String? = null,
    @SerializedName("app_version")
    val appVersion: String? = null,
    @SerializedName("platform")
    val platform: String = "ANDROID",
)
