package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

/**
 * image_file_id is a media file id, turned into a URL by the screens; it may be absent.
 */
data class CatalogCategory(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String?,
    @SerializedName("image_file_id")
    val imageFileId: String?,
)
