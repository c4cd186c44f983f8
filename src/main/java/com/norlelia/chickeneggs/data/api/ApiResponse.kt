/*
 * Generic Gson envelope in which a reply carries data of type T, or an error string and message;
 * every field is nullable.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("data")
    val data: T? = null,
    @SerializedName("error")
    val error: String? = null,
    @SerializedName("message")
    val message: String? = null
)
