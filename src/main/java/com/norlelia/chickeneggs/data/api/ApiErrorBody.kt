/*
 * Gson wrapper for an error reply whose JSON holds a single "error" object, parsed into ApiError.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class ApiErrorBody(
    @SerializedName("error")
    val error: ApiError
)
