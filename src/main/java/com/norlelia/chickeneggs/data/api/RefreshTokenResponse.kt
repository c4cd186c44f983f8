/*
 * Gson model of a refresh-token reply: a RefreshTokenData payload under "data" and an optional
 * Meta block under "meta".
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class RefreshTokenResponse(
    @SerializedName("data")
    val data: RefreshTokenData,
    @SerializedName("meta")
    val meta: Meta? = null,
)
