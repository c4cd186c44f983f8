/*
 * Builds the AuthApi against AUTH_BASE_URL and defines plainRetrofit, the Gson-backed Retrofit
 * factory that the catalog, customer and fulfillment clients also call.
 */
package com.norlelia.chickeneggs.data.api

import com.norlelia.chickeneggs.BuildConfig
import com.norlelia.chickeneggs.data.local.TokenManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object AuthApiClient {

    /**
     * A plain client: AuthRepository puts the Authorization header on each call itself, so the
     * tokenManager it passes is not read here.
     */
    fun create(tokenManager: TokenManager): AuthApi {
        // Each call builds a new OkHttpClient, with its own connection pool, so callers should
        // keep the returned AuthApi instead of creating one per request.
        return plainRetrofit(BuildConfig.AUTH_BASE_URL).create(AuthApi::class.java)
    }
}

/** Retrofit with Gson over a plain OkHttp client (30 s timeouts), shared by the API clients. */
internal fun plainRetrofit(baseUrl: String): Retrofit = Retrofit.Builder()
    .baseUrl(baseUrl)
    .client(
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    )
    .addConverterFactory(GsonConverterFactory.create())
    .build()
