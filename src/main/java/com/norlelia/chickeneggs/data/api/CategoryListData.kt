/*
 * Holds the category list found under the response's data.items.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class CategoryListData(
    @SerializedName("items")
    val items: List<CatalogCategory>,
)
