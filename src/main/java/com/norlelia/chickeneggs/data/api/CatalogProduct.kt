package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * images holds media file ids, first one shown; prices live on the variants, not here.
 */
data class CatalogProduct(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String?,
    @SerializedName("images")
    val images: List<String>?,
)
