package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Sent with verify-otp to describe the device the session belongs to.
 */
data class DeviceInfo(
    @SerializedName("device_model")
    val deviceModel: String,
    @SerializedName("os_version")
    val osVersion: String,
    @SerializedName("app_version")
    val appVersion: String,
    @SerializedName("platform")
    val platform: String,
)
