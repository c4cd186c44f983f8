/*
 * Read-only catalog endpoints: categories, a filtered and paged product list, one product, and one
 * product's variants. Each returns a Retrofit Response, so callers check the HTTP status before
 * reading the body.
 */
package com.norlelia.chickeneggs.data.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The catalog needs no sign-in. A null query value leaves that parameter out.
 */
interface CatalogApi {

    @GET("categories")
    suspend fun listCategories(
        @Query("status") status: String? = null
    ): Response<CategoryListResponse>

    /**
     * Every filter is optional; page and limit page through the results when they are given.
     */
    @GET("products")
    suspend fun listProducts(
        @Query("category_id") categoryId: String? = null,
        @Query("search") search: String? = null,
        @Query("is_featured") isFeatured: Boolean? = null,
        @Query("status") status: String? = null,
        @Query("page") page: Int? = null,
        @Query("limit") limit: Int? = null
    ): Response<ProductListResponse>

    @GET("products/{id}")
    suspend fun getProduct(
        @Path("id") productId: String
    ): Response<ProductDetailResponse>

    /**
     * Variants are fetched separately from the product, per product id.
     */
    @GET("products/{id}/variants")
    suspend fun getVariants(
        @Path("id") productId: String
    ): Response<VariantListResponse>
}
