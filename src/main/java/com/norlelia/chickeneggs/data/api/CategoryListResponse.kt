/*
 * Reply of GET categories: the category list under data, with optional meta.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class CategoryListResponse(
    @SerializedName("data")
    val data: CategoryListData,
    @SerializedName("meta")
    val meta: CatalogMeta? = null,
)
