/*
 * Wraps one catalog product in data, with optional meta defaulting to null.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class ProductDetailResponse(
    @SerializedName("data") val data: CatalogProduct,
    @SerializedName("meta") val meta: CatalogMeta? = null,
)
