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
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(BuildConfig.AUTH_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApi::class.java)
    }
}
