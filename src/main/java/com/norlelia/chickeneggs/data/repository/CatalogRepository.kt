/*
 * Turns catalog HTTP calls made through CatalogApi into CatalogResult values, so callers get
 * Success, Error or NetworkError instead of exceptions. Each public suspend method calls one
 * endpoint and unwraps the data envelope when the status is successful. A successful status with a
 * missing body or data becomes an INTERNAL_ERROR carrying the HTTP code. A failed status sends the
 * error body text through parseError, and any thrown exception becomes NetworkError.
 */
package com.norlelia.chickeneggs.data.repository

import com.google.gson.Gson
import com.norlelia.chickeneggs.data.api.ApiErrorBody
import com.norlelia.chickeneggs.data.api.CatalogApi
import com.norlelia.chickeneggs.data.api.CatalogApiClient
import com.norlelia.chickeneggs.data.api.CatalogCategory
import com.norlelia.chickeneggs.data.api.CatalogProduct
import com.norlelia.chickeneggs.data.api.ProductVariant

class CatalogRepository {

    /**
     * Built once per repository instance and shared by every call.
     */
    private val api: CatalogApi = CatalogApiClient.create()

    suspend fun listCategories(
        status: String = "ACTIVE",
    ): CatalogResult<List<CatalogCategory>> = try {
        val resp = api.listCategories(status = status)
        if (resp.isSuccessful) {
            val items = resp.body()?.data?.items
            // A successful status without data.items is reported as an error, not as an empty
            // list.
            if (items != null) CatalogResult.Success(items)
            else CatalogResult.Error("INTERNAL_ERROR", "Empty response", resp.code())
        } else {
            // A missing error body becomes empty text, which leaves parseError with the
            // HTTP_<status> fallback.
            val (code, msg) = parseError(resp.errorBody()?.string().orEmpty(), resp.code())
            CatalogResult.Error(code, msg, resp.code())
        }
    } catch (e: Exception) {
        // Catches any exception from the call or from body reading, not only connectivity
        // failures.
        CatalogResult.NetworkError(e)
    }

    suspend fun listProducts(
        categoryId: String? = null,
        search: String? = null,
        isFeatured: Boolean? = null,
        status: String = "ACTIVE",
        page: Int = 1,
        limit: Int = 20,
    ): CatalogResult<ListProductsData> = try {
        val resp = api.listProducts(
            categoryId = categoryId,
            search = search,
            isFeatured = isFeatured,
            status = status,
            page = page,
            limit = limit,
        )
        if (resp.isSuccessful) {
            val d = resp.body()?.data
            // Only items, page, limit and total are copied into ListProductsData.
            if (d != null) CatalogResult.Success(ListProductsData(d.items, d.page, d.limit, d.total))
            else CatalogResult.Error("INTERNAL_ERROR", "Empty response", resp.code())
        } else {
            val (code, msg) = parseError(resp.errorBody()?.string().orEmpty(), resp.code())
            CatalogResult.Error(code, msg, resp.code())
        }
    } catch (e: Exception) {
        CatalogResult.NetworkError(e)
    }

    suspend fun getProduct(productId: String): CatalogResult<CatalogProduct> = try {
        val resp = api.getProduct(productId)
        if (resp.isSuccessful) {
            val item = resp.body()?.data
            if (item != null) CatalogResult.Success(item)
            else CatalogResult.Error("INTERNAL_ERROR", "Empty response", resp.code())
        } else {
            val (code, msg) = parseError(resp.errorBody()?.string().orEmpty(), resp.code())
            CatalogResult.Error(code, msg, resp.code())
        }
    } catch (e: Exception) {
        CatalogResult.NetworkError(e)
    }

    suspend fun getVariants(productId: String): CatalogResult<List<ProductVariant>> = try {
        android.util.Log.d("CatalogRepo", "Getting variants for product: $productId")
        val resp = api.getVariants(productId)
        if (resp.isSuccessful) {
            val items = resp.body()?.data?.items
            if (items != null) {
                android.util.Log.d("CatalogRepo", "Got ${items.size} variants for product $productId")
                CatalogResult.Success(items)
            } else {
                CatalogResult.Error("INTERNAL_ERROR", "Empty response", resp.code())
            }
        } else {
            // The body text is read into a local so the one-shot response body can be both logged
            // and parsed.
            val errorBody = resp.errorBody()?.string().orEmpty()
            android.util.Log.e("CatalogRepo", "Variants API error (HTTP ${resp.code()}): $errorBody")
            val (code, msg) = parseError(errorBody, resp.code())
            CatalogResult.Error(code, msg, resp.code())
        }
    } catch (e: Exception) {
        android.util.Log.e("CatalogRepo", "Exception getting variants", e)
        CatalogResult.NetworkError(e)
    }

    /**
     * Reads the code and message from a JSON error envelope, and each falls back on its own. For
     * example, a 404 with unparseable text yields ("HTTP_404", "Request failed"), while a body
     * with only a code keeps that code with the default message.
     */
    private fun parseError(body: String, fallbackCode: Int): Pair<String, String> {
        return try {
            val parsed = Gson().fromJson(body, ApiErrorBody::class.java)
            val error = parsed?.error
            val code = error?.code ?: "HTTP_$fallbackCode"
            val msg = error?.message ?: "Request failed"
            code to msg
        } catch (e: Exception) {
            "HTTP_$fallbackCode" to "Request failed"
        }
    }
}
