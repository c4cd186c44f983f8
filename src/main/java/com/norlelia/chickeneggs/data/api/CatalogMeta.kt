package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * Envelope meta of the catalog responses; nothing reads it beyond parsing.
 */
data class CatalogMeta(
    @SerializedName("request_id")
    val requestId: String? = null,
)
