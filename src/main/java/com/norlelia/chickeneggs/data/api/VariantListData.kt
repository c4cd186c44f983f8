/*
 * The list of variants held in a variant-list response's "data".
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class VariantListData(
    @SerializedName("items")
    val items: List<ProductVariant>,
)
