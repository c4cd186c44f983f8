/*
 * Page counts of a paged list under the server's names; Gson fills each field from its snake_case
 * key.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class PaginationData(
    @SerializedName("current_page") val currentPage: Int,
    @SerializedName("total_pages") val totalPages: Int,
    @SerializedName("total_items") val totalItems: Int,
    @SerializedName("items_per_page") val itemsPerPage: Int
)
