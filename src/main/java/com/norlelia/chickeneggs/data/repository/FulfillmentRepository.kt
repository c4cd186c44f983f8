package com.norlelia.chickeneggs.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.norlelia.chickeneggs.data.api.ApiErrorBody
import com.norlelia.chickeneggs.data.api.DeliverySlot
import com.norlelia.chickeneggs.data.api.FulfillmentApiClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Wraps FulfillmentApi with typed Result handling.
 */
class FulfillmentRepository(private val context: Context) {

    private val api = FulfillmentApiClient.create(context)

    /**
     * Fetch all delivery slots for a given pincode.
     * Used to verify if a pincode is serviceable.
     * 
     * @param pincode pincode to check
     * @param date Optional date in YYYY-MM-DD format (defaults to today)
     * @return FulfillmentResult with list of available slots, or error details
     */
    suspend fun getSlots(
        pincode: String,
        date: String? = null
    ): FulfillmentResult<List<DeliverySlot>> {
        return try {
            // The default is today's date in the device's time zone. Locale.US keeps the digits
            // ASCII whatever the device locale.
            val effectiveDate = date ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            
            val resp = api.getSlots(pincode, effectiveDate)
            if (!resp.isSuccessful) {
                val code = resp.code()
                // The error body can be read only once. A missing body becomes "", so parsing
                // gives null and the message falls back.
                val body = resp.errorBody()?.string().orEmpty()
                // A non-JSON error body must not throw here, or the HTTP error would be reported
                // as a NetworkError.
                val err = runCatching {
                    Gson().fromJson(body, ApiErrorBody::class.java)
                }.getOrNull()
                
                return FulfillmentResult.Error(
                    code = "HTTP_${code}",
                    message = err?.error?.message ?: resp.message() ?: "Request failed",
                    httpStatus = code
                )
            }
            
            // An empty slot list is still Success. Only a missing body, data or slots field counts
            // as an error, tagged with the real status.
            val slots = resp.body()?.data?.slots
            if (slots != null) {
                FulfillmentResult.Success(slots)
            } else {
                FulfillmentResult.Error(
                    code = "INTERNAL_ERROR",
                    message = "Empty response",
                    httpStatus = resp.code()
                )
            }
        } catch (e: Exception) {
            FulfillmentResult.NetworkError(e)
        }
    }

    /**
     * Verify if a pincode is serviceable.
     * Returns true if at least one delivery slot is available, or if the slots API rejects the request with 401/403.
     */
    suspend fun isPincodeServiceable(pincode: String): FulfillmentResult<Boolean> {
        Log.d("FulfillmentRepo", "Checking serviceability for pincode: $pincode")
        return when (val result = getSlots(pincode)) {
            is FulfillmentResult.Success -> {
                // An empty list means not serviceable, Success(false), which is different from an
                // Error.
                val isServiceable = result.data.isNotEmpty()
                Log.d("FulfillmentRepo", "Pincode $pincode serviceable: $isServiceable (${result.data.size} slots)")
                FulfillmentResult.Success(isServiceable)
            }
            is FulfillmentResult.Error -> {
                Log.e("FulfillmentRepo", "Error checking pincode $pincode: ${result.message}")
                if (result.httpStatus == 401 || result.httpStatus == 403) {
                    // Auth errors on the slots endpoint don't block the user
                    Log.w("FulfillmentRepo", "Auth error on slots API - allowing user to proceed anyway")
                    FulfillmentResult.Success(true) // Accept the pincode despite API error
                } else {
                    // Errors other than 401/403, and network errors, go back to the caller
                    // unchanged.
                    result
                }
            }
            is FulfillmentResult.NetworkError -> {
                Log.e("FulfillmentRepo", "Network error checking pincode", result.exception)
                result
            }
        }
    }
}
