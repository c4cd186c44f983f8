package com.norlelia.chickeneggs.data.api

import android.content.Context
import com.norlelia.chickeneggs.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object FulfillmentApiClient {

    /**
     * Slots are served by the gateway without sign-in, so the context is not read here.
     */
    fun create(context: Context): FulfillmentApi {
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
            .create(FulfillmentApi::class.java)
    }
}
