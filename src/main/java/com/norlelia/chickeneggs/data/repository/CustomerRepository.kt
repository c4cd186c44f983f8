/*
 * Wraps the customer profile and address endpoints of CustomerApi in suspend calls that return a
 * CustomerResult instead of throwing. Each public method reads the access token from the
 * TokenManager it shares with the app's auth repository and sends it as a Bearer header. It then
 * turns the HTTP response into Success, Error or NetworkError. On a non-2xx response, getProfile
 * and updateProfile build their own message from the ApiErrorBody JSON, while the address calls
 * use parseErrorBody. Any exception thrown inside a call becomes NetworkError.
 */
package com.norlelia.chickeneggs.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.norlelia.chickeneggs.NorleliaApp
import com.norlelia.chickeneggs.data.api.ApiErrorBody
import com.norlelia.chickeneggs.data.api.CreateAddressRequest
import com.norlelia.chickeneggs.data.api.CustomerAddress
import com.norlelia.chickeneggs.data.api.CustomerApi
import com.norlelia.chickeneggs.data.api.CustomerApiClient
import com.norlelia.chickeneggs.data.api.CustomerProfile
import com.norlelia.chickeneggs.data.api.UpdateAddressRequest
import com.norlelia.chickeneggs.data.api.UpdateProfileRequest
import com.norlelia.chickeneggs.data.local.TokenManager
import com.norlelia.chickeneggs.util.ErrorLogger

/**
 * The class keeps no mutable state of its own. The token is read fresh from tokenManager on every
 * call, so a token changed elsewhere applies from the next request.
 */
class CustomerRepository(context: Context) {

    /**
     * Construction fails fast unless the application is NorleliaApp with a non-null authRepository,
     * so this repository can only be built inside that app.
     */
    private val tokenManager: TokenManager =
        (context.applicationContext as? NorleliaApp)?.authRepository?.getTokenManager()
            ?: throw IllegalStateException("CustomerRepository requires NorleliaApp with authRepository")
    /**
     * The client gets the same tokenManager, yet each method still passes the Authorization header
     * itself, built from the token it read at call time.
     */
    private val api: CustomerApi = CustomerApiClient.create(tokenManager)

    suspend fun getProfile(): CustomerResult<CustomerProfile> {
        return try {
            val token = tokenManager.accessToken
                ?: return CustomerResult.Error("UNAUTHORIZED", "No token", 401)
            val response = api.getProfile("Bearer $token")
            if (!response.isSuccessful) {
                // With no error body this is an empty string. Gson then yields null and the
                // message falls back to the HTTP status message.
                val body = response.errorBody()?.string() ?: ""
                val msg = try {
                    Gson().fromJson(body, ApiErrorBody::class.java)?.error?.message ?: response.message()
                } catch (_: Exception) { response.message() }
                // The code is built from the status, so a 404 gives HTTP_404. A null message
                // becomes "Request failed".
                return CustomerResult.Error("HTTP_${response.code()}", msg ?: "Request failed", response.code())
            }
            // A 2xx response whose body or data is null is reported as INTERNAL_ERROR with the
            // real status code, not as Success.
            val data = response.body()?.data
            if (data != null) CustomerResult.Success(data)
            else CustomerResult.Error("INTERNAL_ERROR", "Empty response", response.code())
        } catch (e: Exception) {
            CustomerResult.NetworkError(e)
        }
    }

    suspend fun updateProfile(
        name: String?,
        email: String?,
        gender: String?,
        dob: String?   // ISO 8601: "1990-01-15"
    ): CustomerResult<CustomerProfile> {

        return try {
            val token = tokenManager.accessToken
                ?: return CustomerResult.Error("UNAUTHORIZED", "No token", 401)

            // If every field is null, the update is rejected locally as 400 and no request is
            // sent.
            if (name == null && email == null && gender == null && dob == null) {
                return CustomerResult.Error("VALIDATION_ERROR", "At least one field required", 400)
            }

            // Format validation
            if (dob != null && !dob.matches(Regex("""\d{4}-\d{2}-\d{2}"""))) {
                // Only the shape is checked, not the values. "1990-13-45" passes, while "1990-1-5"
                // is rejected.
                return CustomerResult.Error(
                    "VALIDATION_ERROR",
                    "Date must be in YYYY-MM-DD format (e.g., 1990-01-15)",
                    400
                )
            }
            if (email != null && !email.matches(Regex("""[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\.[a-zA-Z]{2,}"""))) {
                return CustomerResult.Error("VALIDATION_ERROR", "Invalid email format", 400)
            }

            val req = UpdateProfileRequest(name, email, gender, dob)
            
            // ── REQUEST LOG ──
            val json = Gson().toJson(req)
            Log.d("CustomerRepo", "═══ UPDATE PROFILE REQUEST ═══")
            Log.d("CustomerRepo", "URL: PUT /customers/me")
            Log.d("CustomerRepo", "Request Body: $json")
            // Logging happens before the request, so the body is recorded even if the call then
            // throws.
            ErrorLogger.logWarn("ProfileUpdate", "REQUEST: $json")
            
            val response = api.updateProfile("Bearer $token", req)
            
            // ── RESPONSE LOG ──
            Log.d("CustomerRepo", "Response Code: ${response.code()}")
            
            if (!response.isSuccessful) {
                // The error body is read once into this string. The error stream can be consumed
                // only once, so the logs and the parser below share this text.
                val body = response.errorBody()?.string() ?: ""
                Log.e("CustomerRepo", "═══ UPDATE PROFILE ERROR ═══")
                Log.e("CustomerRepo", "HTTP Status: ${response.code()}")
                Log.e("CustomerRepo", "Error Body: $body")
                Log.e("CustomerRepo", "═══════════════════════════")
                ErrorLogger.logWarn("ProfileUpdate", "RESPONSE ERROR (HTTP ${response.code()}): $body")
                
                val msg = try {
                    val apiError = Gson().fromJson(body, ApiErrorBody::class.java)?.error
                    when {
                        // If the server sends a non-blank message, it is joined with any detail
                        // messages by a blank line. For example, {"error":{"message":"Validation
                        // failed","details":[{"message":"Email taken"}]}} gives "Validation
                        // failed\n\nEmail taken".
                        apiError?.message?.isNotBlank() == true -> {
                            // The isNotBlank check above means message is non-null here.
                            val basicMsg = apiError.message!!.trim()
                            val detailsMsg = parseDetailsMessage(apiError.details)
                            if (detailsMsg != null) {
                                "$basicMsg\n\n$detailsMsg"
                            } else {
                                basicMsg
                            }
                        }
                        // If the error object has a null or blank message, the detail list is
                        // shown instead. If that list is empty too, the HTTP status message is
                        // used.
                        apiError != null -> {
                            // If no message, show details
                            parseDetailsMessage(apiError.details) ?: response.message()
                        }
                        else -> response.message()
                    }
                } catch (_: Exception) { response.message() }
                return CustomerResult.Error("HTTP_${response.code()}", msg ?: "Request failed", response.code())
            }
            
            Log.d("CustomerRepo", "✓ Profile updated successfully")
            val data = response.body()?.data
            if (data != null) CustomerResult.Success(data)
            else CustomerResult.Error("INTERNAL_ERROR", "Empty response", response.code())
        } catch (e: Exception) {
            // Of the shown methods, only updateProfile reports exceptions to ErrorLogger before
            // wrapping them.
            ErrorLogger.logException("CustomerRepo.updateProfile", e)
            CustomerResult.NetworkError(e)
        }
    }

    /**
     * Parse "details" field and return only the human-readable message list.
     */
    private fun parseDetailsMessage(details: Any?): String? {
        if (details == null) return null
        return try {
            val gson = Gson()
            // details is loosely typed, so it is serialized back into a JSON tree to be inspected
            // whatever shape Gson produced.
            val element = gson.toJsonTree(details)
            // Details that are an object or a single value give null, so only the basic message is
            // shown.
            if (!element.isJsonArray) return null

            val messages = element.asJsonArray
                .mapNotNull { item ->
                    if (!item.isJsonObject) return@mapNotNull null
                    val obj = item.asJsonObject
                    // Items that are not objects, have no message, or have a blank message are
                    // dropped. A message that is not a plain string value can make asString throw,
                    // and the catch then discards the whole list.
                    obj.get("message")?.asString?.trim()?.takeIf { it.isNotEmpty() }
                }

            // [{"message":"a"},{"message":" b "}] gives "a\nb". An all-dropped list gives null,
            // not an empty string.
            if (messages.isEmpty()) null else messages.joinToString("\n")
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Unlike the profile calls, this prefers the server's error.code over HTTP_<status>. The
     * message falls back to "Request failed", never to the HTTP status message. An empty body with
     * status 409 gives ("HTTP_409", "Request failed").
     */
    private fun parseErrorBody(body: String, fallbackCode: Int): Pair<String, String> =
        try {
            val errorInfo = Gson().fromJson(body, ApiErrorBody::class.java)?.error
            val code = errorInfo?.code ?: "HTTP_$fallbackCode"
            val msg = errorInfo?.message ?: "Request failed"
            Pair(code, msg)
        } catch (_: Exception) { Pair("HTTP_$fallbackCode", "Request failed") }

    suspend fun listAddresses(): CustomerResult<List<CustomerAddress>> {
        return try {
            val token = tokenManager.accessToken
                ?: return CustomerResult.Error("UNAUTHORIZED", "No token", 401)
            val response = api.listAddresses("Bearer $token")
            if (!response.isSuccessful) {
                val body = response.errorBody()?.string() ?: ""
                val (code, msg) = parseErrorBody(body, response.code())
                return CustomerResult.Error(code, msg, response.code())
            }
            // The list is nested under data.items. An empty list is a Success, and only a missing
            // one is an Error.
            val items = response.body()?.data?.items
            if (items != null) CustomerResult.Success(items)
            else CustomerResult.Error("INTERNAL_ERROR", "Empty response", response.code())
        } catch (e: Exception) {
            CustomerResult.NetworkError(e)
        }
    }

    /** Returns the created address id on success. */
    suspend fun createAddress(body: CreateAddressRequest): CustomerResult<String> {
        return try {
            val token = tokenManager.accessToken
                ?: return CustomerResult.Error("UNAUTHORIZED", "No token", 401)
            val response = api.createAddress("Bearer $token", body)
            if (!response.isSuccessful) {
                val errBody = response.errorBody()?.string() ?: ""
                val (code, msg) = parseErrorBody(errBody, response.code())
                return CustomerResult.Error(code, msg, response.code())
            }
            // Only the id is taken from the response data, not the full address.
            val id = response.body()?.data?.id
            if (id != null) CustomerResult.Success(id)
            else CustomerResult.Error("INTERNAL_ERROR", "Empty response", response.code())
        } catch (e: Exception) {
            CustomerResult.NetworkError(e)
        }
    }

    suspend fun updateAddress(addressId: String, body: UpdateAddressRequest): CustomerResult<CustomerAddress> {
        return try {
            val token = tokenManager.accessToken
                ?: return CustomerResult.Error("UNAUTHORIZED", "No token", 401)
            val response = api.updateAddress("Bearer $token", addressId, body)
            if (!response.isSuccessful) {
                val errBody = response.errorBody()?.string() ?: ""
                val (code, msg) = parseErrorBody(errBody, response.code())
                return CustomerResult.Error(code, msg, response.code())
            }
            val data = response.body()?.data
            if (data != null) CustomerResult.Success(data)
            else CustomerResult.Error("INTERNAL_ERROR", "Empty response", response.code())
        } catch (e: Exception) {
            CustomerResult.NetworkError(e)
        }
    }

    /**
     * Success carries Unit, and the response body is not read.
     */
    suspend fun deleteAddress(addressId: String): CustomerResult<Unit> {
        return try {
            val token = tokenManager.accessToken
                ?: return CustomerResult.Error("UNAUTHORIZED", "No token", 401)
            val response = api.deleteAddress("Bearer $token", addressId)
            if (!response.isSuccessful) {
                val body = response.errorBody()?.string() ?: ""
                val (code, msg) = parseErrorBody(body, response.code())
                return CustomerResult.Error(code, msg, response.code())
            }
            // Any 2xx status counts as deleted.
            CustomerResult.Success(Unit)
        } catch (e: Exception) {
            CustomerResult.NetworkError(e)
        }
    }

    suspend fun setDefaultAddress(addressId: String): CustomerResult<Unit> {
        return try {
            val token = tokenManager.accessToken
                ?: return CustomerResult.Error("UNAUTHORIZED", "No token", 401)
            val response = api.setDefaultAddress("Bearer $token", addressId)
            if (!response.isSuccessful) {
                val body = response.errorBody()?.string() ?: ""
                val (code, msg) = parseErrorBody(body, response.code())
                return CustomerResult.Error(code, msg, response.code())
            }
            // As with deleteAddress, any 2xx status counts as success.
            CustomerResult.Success(Unit)
        } catch (e: Exception) {
            CustomerResult.NetworkError(e)
        }
    }
}
