/*
 * Reply of auth/me: the signed-in AuthUser under data, with optional meta.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class MeResponse(
    @SerializedName("data")
    val data: AuthUser,
    @SerializedName("meta")
    val meta: Meta? = null,
)
