/*
 * Builds CatalogApi on CATALOG_BASE_URL through plainRetrofit, which adds no auth header.
 */
package com.norlelia.chickeneggs.data.api

import com.norlelia.chickeneggs.BuildConfig

object CatalogApiClient {

    fun create(): CatalogApi {
        return plainRetrofit(BuildConfig.CATALOG_BASE_URL).create(CatalogApi::class.java)
    }
}
