/*
 * Gson model of the error object in a failed reply. Only code is declared non-null. Details is
 * untyped, so any JSON shape maps to it.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class ApiError(
    @SerializedName("code")
    val code: String,
    @SerializedName("message")
    val message: String?,
    @SerializedName("details")
    val details: Any? = null,
    @SerializedName("trace_id")
    val traceId: String? = null
)
