/*
 * Holds one page of catalog products together with its page, limit and total values.
 */
package com.norlelia.chickeneggs.data.repository

import com.norlelia.chickeneggs.data.api.CatalogProduct

data class ListProductsData(
    val items: List<CatalogProduct>,
    val page: Int,
    val limit: Int,
    val total: Int
)
