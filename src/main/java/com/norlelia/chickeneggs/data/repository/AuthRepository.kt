/*
 * Runs phone-number sign-in with one-time codes and keeps the token session that follows, talking
 * to the auth API and storing results in the token manager. sendOtp and verifyOtp start a session,
 * and verifyOtp saves the tokens and the user. me and logout send the access token, and
 * runWithRefresh lets a rejected token be refreshed once before retrying. refreshToken is
 * serialized by a mutex and wipes stored tokens when the server rejects it. Every call passes
 * through runAuthCall, so failures come back as AuthResult values rather than exceptions, except
 * cancellation, which is rethrown.
 */
package com.norlelia.chickeneggs.data.repository

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.norlelia.chickeneggs.BuildConfig
import com.norlelia.chickeneggs.data.api.ApiError
import com.norlelia.chickeneggs.data.api.ApiErrorBody
import com.norlelia.chickeneggs.data.api.AuthApiClient
import com.norlelia.chickeneggs.data.api.AuthUser
import com.norlelia.chickeneggs.data.api.DeviceInfo
import com.norlelia.chickeneggs.data.api.LogoutRequest
import com.norlelia.chickeneggs.data.api.RefreshTokenRequest
import com.norlelia.chickeneggs.data.api.SendOtpRequest
import com.norlelia.chickeneggs.data.api.VerifyOtpRequest
import com.norlelia.chickeneggs.data.local.DeviceIdManager
import com.norlelia.chickeneggs.data.local.TokenManager
import com.norlelia.chickeneggs.util.ErrorLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

/**
 * Each instance builds its own token manager, device id manager and API client from the context,
 * and the client is handed that same token manager.
 */
class AuthRepository(private val context: Context) {

    private val tokenManager = TokenManager(context)
    private val deviceIdManager = DeviceIdManager(context)
    private val api = AuthApiClient.create(tokenManager)
    /**
     * Concurrent refresh calls wait here in turn, and each one reads the refresh token only after
     * taking the lock, so a later caller sees whatever an earlier refresh stored.
     */
    private val refreshMutex = Mutex()

    fun getDeviceId(): String = deviceIdManager.getDeviceId()

    /**
     * Returns the very instance this repository writes to, so callers see tokens saved here.
     */
    fun getTokenManager(): TokenManager = tokenManager

    fun hasSession(): Boolean = tokenManager.hasValidSession()

    fun getCurrentUser(): AuthUser? = tokenManager.getCurrentUser()

    suspend fun sendOtp(
        phoneCountryCode: String,
        phoneNumber: String
    ): AuthResult<Int> = runAuthCall {
        val request = SendOtpRequest(
            phoneCountryCode = phoneCountryCode,
            phoneNumber = phoneNumber,
            deviceId = deviceIdManager.getDeviceId(),
            appVersion = "1.0",
            platform = "ANDROID"
        )
        val response = api.sendOtp(java.util.UUID.randomUUID().toString(), request)
        if (!response.isSuccessful) {
            val err = parseError(response)
            // The error body is read once by parseError and reused, because an OkHttp body string
            // can only be consumed once.
            ErrorLogger.logAuthError("sendOtp", err.code, err.message ?: "", response.code())
            return@runAuthCall AuthResult.Error(err.code, err.message ?: "", response.code())
        }
        val body = response.body()
            ?: return@runAuthCall AuthResult.Error("INTERNAL_ERROR", "Empty response", response.code())
        if (BuildConfig.DEBUG) {
            // Only debug builds log the test code, and only when the server includes one.
            body.data.otpForTesting?.let { ErrorLogger.logTestOtp(it) }
        }
        // The value is the code lifetime in seconds, defaulting to 300 when the server leaves it
        // out.
        AuthResult.Success(body.data.expiresInSeconds ?: 300)
    }

    suspend fun verifyOtp(
        phoneCountryCode: String,
        phoneNumber: String,
        otp: String
    ): AuthResult<Unit> = runAuthCall {
        val request = VerifyOtpRequest(
            phoneCountryCode = phoneCountryCode,
            phoneNumber = phoneNumber,
            otp = otp,
            deviceId = deviceIdManager.getDeviceId(),
            deviceInfo = DeviceInfo(
                deviceModel = Build.MODEL,
                osVersion = Build.VERSION.RELEASE,
                appVersion = "1.0",
                platform = "ANDROID"
            )
        )
        val response = api.verifyOtp(java.util.UUID.randomUUID().toString(), request)
        if (!response.isSuccessful) {
            val err = parseError(response)
            ErrorLogger.logAuthError("verifyOtp", err.code, err.message ?: "", response.code())
            return@runAuthCall AuthResult.Error(err.code, err.message ?: "", response.code())
        }
        val body = response.body()
            ?: return@runAuthCall AuthResult.Error("INTERNAL_ERROR", "Empty response", response.code())
        // Tokens are stored before the user, and both are written only after a successful,
        // non-empty response.
        tokenManager.saveTokens(body.data.tokens)
        tokenManager.setCurrentUser(body.data.user)
        AuthResult.Success(Unit)
    }

    suspend fun refreshToken(): AuthResult<Unit> = refreshMutex.withLock {
        val refresh = tokenManager.getRefreshToken()
        // Refreshing is skipped when there is no stored token, returning a 401-coded error without
        // contacting the server.
        if (refresh.isNullOrBlank()) {
            return@withLock AuthResult.Error("REFRESH_TOKEN_INVALID", "No refresh token", 401)
        }
        runAuthCall {
            val response = api.refreshToken(
                java.util.UUID.randomUUID().toString(),
                RefreshTokenRequest(refreshToken = refresh, deviceId = deviceIdManager.getDeviceId())
            )
            if (!response.isSuccessful) {
                val err = parseError(response)
                ErrorLogger.logAuthError("refreshToken", err.code, err.message ?: "", response.code())
                // Any rejected refresh wipes the stored session, so hasSession turns false
                // afterwards; an empty body or a network failure leaves the tokens untouched.
                tokenManager.clearAll()
                return@runAuthCall AuthResult.Error(err.code, err.message ?: "", response.code())
            }
            val body = response.body()
                ?: return@runAuthCall AuthResult.Error("INTERNAL_ERROR", "Empty response", response.code())
            // The access token is always replaced, but the refresh token changes only when the
            // server sends a new one; otherwise the old one stays.
            tokenManager.updateAccessToken(body.data.accessToken, body.data.accessExpiresInSeconds)
            body.data.refreshToken?.let {
                tokenManager.updateRefreshToken(it, body.data.refreshExpiresInSeconds)
            }
            AuthResult.Success(Unit)
        }
    }

    suspend fun me(): AuthResult<AuthUser> = runWithRefresh {
        // The token is read each time the block runs, so a retry after a refresh sends the new
        // access token.
        val response = api.me("Bearer ${tokenManager.accessToken}")
        if (!response.isSuccessful) {
            // A null return signals runWithRefresh to refresh and retry instead of reporting an
            // error.
            if (response.code() == 401) return@runWithRefresh null
            val err = parseError(response)
            return@runWithRefresh AuthResult.Error(err.code, err.message ?: "", response.code())
        }
        val body = response.body()
            ?: return@runWithRefresh AuthResult.Error("INTERNAL_ERROR", "Empty response", response.code())
        tokenManager.setCurrentUser(body.data)
        AuthResult.Success(body.data)
    }

    suspend fun logout(): AuthResult<Unit> = runWithRefresh {
        val response = api.logout(
            "Bearer ${tokenManager.accessToken}",
            body = LogoutRequest(refreshToken = tokenManager.getRefreshToken(), deviceId = deviceIdManager.getDeviceId())
        )
        // A 401 counts as already logged out, so local tokens are still cleared and Success is
        // returned.
        if (!response.isSuccessful && response.code() != 401) {
            val err = parseError(response)
            return@runWithRefresh AuthResult.Error(err.code, err.message ?: "", response.code())
        }
        tokenManager.clearAll()
        AuthResult.Success(Unit)
    }.also {
        // An unreachable server still ends the session on this device.
        if (it is AuthResult.NetworkError) tokenManager.clearAll()
    }

    // A null result from the block means the access token was rejected; refresh once and retry.
    // Network failures in the block become NetworkError, as in every other call.
    private suspend fun <T> runWithRefresh(block: suspend () -> AuthResult<T>?): AuthResult<T> = runAuthCall {
        var result = block()
        // For example, if me gets a 401 and the refresh succeeds, the block runs again. If that
        // second try also gets a 401, result stays null and the call ends with the Session expired
        // error.
        if (result == null) {
            val refreshResult = refreshToken()
            if (refreshResult is AuthResult.Success) {
                result = block()
            } else if (refreshResult is AuthResult.Error) {
                return@runAuthCall refreshResult
            }
        }
        result ?: AuthResult.Error("UNAUTHORIZED", "Session expired", 401)
    }

    /**
     * The catch order matters because HttpException is matched before IOException. A cancellation
     * is passed on; every other exception is also reported as a NetworkError.
     */
    private suspend fun <T> runAuthCall(block: suspend () -> AuthResult<T>): AuthResult<T> {
        return try {
            block()
        } catch (e: HttpException) {
            // Reading or parsing the error body may throw itself, and that is swallowed here so
            // the outer HttpException is still reported with fallback code and message.
            val err = try {
                val errorBody = e.response()?.errorBody()?.string()
                val apiErrorBody = errorBody?.let { Gson().fromJson(it, ApiErrorBody::class.java) }
                apiErrorBody?.error
            } catch (_: Exception) {
                null
            }
            ErrorLogger.logAuthError(
                "api",
                err?.code ?: "HTTP_ERROR",
                err?.message ?: e.message() ?: "",
                e.code()
            )
            AuthResult.Error(err?.code ?: "HTTP_ERROR", err?.message ?: e.message() ?: "", e.code())
        } catch (e: IOException) {
            ErrorLogger.logNetworkError("api", e)
            AuthResult.NetworkError(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ErrorLogger.logNetworkError("api", e)
            AuthResult.NetworkError(e)
        }
    }

    private fun parseError(response: Response<*>): ApiError {
        val fallback = ApiError("UNKNOWN", response.message() ?: "")
        return try {
            // Falls back to UNKNOWN with the HTTP status message when the body is missing, cannot
            // be parsed, or its JSON has no error field.
            val raw = response.errorBody()?.string() ?: return fallback
            Gson().fromJson(raw, ApiErrorBody::class.java)?.error ?: fallback
        } catch (_: Exception) {
            fallback
        }
    }
}
