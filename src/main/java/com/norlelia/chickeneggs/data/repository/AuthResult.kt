/*
 * The outcome of an auth call: data on success, a server error with its code and optional HTTP
 * status, or a thrown network failure.
 */
package com.norlelia.chickeneggs.data.repository

/**
 * Error and NetworkError extend AuthResult<Nothing>, so with out T they fit any AuthResult<T>.
 */
sealed class AuthResult<out T> {
    data class Success<T>(val data: T) : AuthResult<T>()
    data class Error(val code: String, val message: String, val httpStatus: Int?) : AuthResult<Nothing>()
    data class NetworkError(val exception: Throwable) : AuthResult<Nothing>()
}
