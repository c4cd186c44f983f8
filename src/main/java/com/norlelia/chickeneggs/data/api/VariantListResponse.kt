/*
 * A product's variants under "data"; meta may be absent and is then null.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class VariantListResponse(
    @SerializedName("data")
    val data: VariantListData,
    @SerializedName("meta")
    val meta: CatalogMeta? = null,
)
