/*
 * Retrofit declaration of the authentication endpoints as suspend functions returning raw Response
 * objects, so callers inspect status codes and error bodies themselves. The send-otp, verify-otp
 * and refresh-token calls carry no Authorization header, while me and logout require one. Every
 * call except health accepts an optional X-Request-Id header, which Retrofit omits when the value
 * is null.
 */
package com.norlelia.chickeneggs.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthApi {

    /**
     * Paths are relative and resolve against the base URL of the Retrofit instance that builds
     * this interface.
     */
    @POST("auth/send-otp")
    suspend fun sendOtp(
        @Header("X-Request-Id") requestId: String? = null,
        @Body body: SendOtpRequest
    ): Response<SendOtpResponse>

    @POST("auth/verify-otp")
    suspend fun verifyOtp(
        @Header("X-Request-Id") requestId: String? = null,
        @Body body: VerifyOtpRequest
    ): Response<VerifyOtpResponse>

    @POST("auth/refresh-token")
    suspend fun refreshToken(
        @Header("X-Request-Id") requestId: String? = null,
        @Body body: RefreshTokenRequest
    ): Response<RefreshTokenResponse>

    @GET("auth/me")
    suspend fun me(
        @Header("Authorization") authorization: String,
        @Header("X-Request-Id") requestId: String? = null
    ): Response<MeResponse>

    @POST("auth/logout")
    suspend fun logout(
        @Header("Authorization") authorization: String,
        @Header("X-Request-Id") requestId: String? = null,
        @Body body: LogoutRequest
    ): Response<LogoutResponse>

    /**
     * Declared as Response<Unit>, so only the status is meaningful and any body is discarded.
     */
    @GET("health")
    suspend fun health(): Response<Unit>
}
