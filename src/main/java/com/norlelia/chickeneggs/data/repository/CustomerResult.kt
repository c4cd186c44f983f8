/*
 * Sealed outcome type: Success holds data, while both failure cases use Nothing so they fit any
 * CustomerResult<T>.
 */
package com.norlelia.chickeneggs.data.repository

sealed class CustomerResult<out T> {
    data class Success<T>(val data: T) : CustomerResult<T>()
    data class Error(val code: String, val message: String, val httpStatus: Int?) : CustomerResult<Nothing>()
    data class NetworkError(val exception: Throwable) : CustomerResult<Nothing>()
}
