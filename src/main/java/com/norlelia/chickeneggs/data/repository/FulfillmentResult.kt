/*
 * Outcome of FulfillmentRepository calls: Success with data, an HTTP or empty-body Error, or a
 * caught exception.
 */
package com.norlelia.chickeneggs.data.repository

sealed class FulfillmentResult<out T> {
    data class Success<T>(val data: T) : FulfillmentResult<T>()
    /**
     * isPincodeServiceable reads httpStatus here and turns 401 or 403 into Success(true).
     */
    data class Error(
        val code: String,
        val message: String,
        val httpStatus: Int?
    ) : FulfillmentResult<Nothing>()
    data class NetworkError(val exception: Throwable) : FulfillmentResult<Nothing>()
}
