/*
 * A page of products under "data"; meta is optional and defaults to null.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class ProductListResponse(
    @SerializedName("data")
    val data: ProductListData,
    @SerializedName("meta")
    val meta: CatalogMeta? = null,
)
