/*
 * Body of a token refresh: the stored refresh token and this device's id.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class RefreshTokenRequest(
    @SerializedName("refresh_token")
    val refreshToken: String,
    @SerializedName("device_id")
    val deviceId: String,
)
