/*
 * Sealed payment outcome in which both failure kinds carry only a message string.
 */
package com.norlelia.chickeneggs.data.repository

sealed class PaymentResult<out T> {
    data class Success<T>(val data: T) : PaymentResult<T>()
    data class Error(val message: String) : PaymentResult<Nothing>()
    data class NetworkError(val message: String) : PaymentResult<Nothing>()
}
