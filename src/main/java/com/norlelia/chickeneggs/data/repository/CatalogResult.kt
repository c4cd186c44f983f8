/*
 * Outcome of a repository call: the data, a server-reported error with status, or a thrown
 * exception.
 */
package com.norlelia.chickeneggs.data.repository

sealed class CatalogResult<out T> {
    data class Success<T>(val data: T) : CatalogResult<T>()
    data class Error(val code: String, val message: String, val httpStatus: Int?) : CatalogResult<Nothing>()
    data class NetworkError(val exception: Throwable) : CatalogResult<Nothing>()
}
