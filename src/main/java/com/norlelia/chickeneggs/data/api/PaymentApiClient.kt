/*
 * Builds the Retrofit services for payment and order endpoints on BuildConfig.AUTH_BASE_URL, each
 * over a lazily created OkHttp client with 30-second timeouts and body logging. The payment
 * service uses a plain client. The order service uses a client whose interceptor reads the access
 * token from TokenManager on every request, and it parses replies with a Gson that has a custom
 * OrderDetailResponseData deserializer. Callers share one instance through getInstance.
 */
package com.norlelia.chickeneggs.data.api

import android.content.Context
import android.util.Log
import com.google.gson.GsonBuilder
import com.norlelia.chickeneggs.BuildConfig
import com.norlelia.chickeneggs.data.local.TokenManager
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PaymentApiClient(private val context: Context) {

    private val TAG = "PaymentApiClient"
    private val tokenManager = TokenManager(context)

    /**
     * Created on first use of paymentApi, and it adds no Authorization header.
     */
    private val publicClient: OkHttpClient by lazy {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }
        OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private val authenticatedClient: OkHttpClient by lazy {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }

        // Attaches the stored access token as a Bearer header when one is available
        val authInterceptor = Interceptor { chain ->
            val token = tokenManager.accessToken

            Log.e(TAG, "=== AUTH INTERCEPTOR ===")
            Log.e(TAG, "Token exists: ${token != null}")
            Log.e(TAG, "Token length: ${token?.length ?: 0}")
            Log.e(TAG, "Request URL: ${chain.request().url}")

            // A null or blank token counts as absent, so the request goes out unchanged rather
            // than with an empty Bearer value.
            val request = if (!token.isNullOrBlank()) {
                Log.e(TAG, "Adding auth header with token")
                chain.request().newBuilder()
                    .addHeader("Authorization", "Bearer $token")
                    .build()
            } else {
                Log.e(TAG, "⚠️ NO TOKEN - Request without auth!")
                chain.request()
            }

            val response = chain.proceed(request)
            Log.e(TAG, "Response code: ${response.code}")
            response
        }

        // Logging is added before auth, and OkHttp runs application interceptors in the order they
        // are added, so the logged request lacks the Authorization header.
        OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .addInterceptor(authInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    val paymentApi: PaymentApi by lazy {
        Retrofit.Builder()
            .baseUrl(BuildConfig.AUTH_BASE_URL)
            .client(publicClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PaymentApi::class.java)
    }

    /**
     * Only OrderDetailResponseData goes through the custom deserializer, and every other type uses
     * Gson's default mapping.
     */
    private val orderGson by lazy {
        GsonBuilder()
            .registerTypeAdapter(
                OrderDetailResponseData::class.java,
                OrderDetailResponseDataDeserializer()
            )
            .create()
    }

    val orderApi: OrderApi by lazy {
        Retrofit.Builder()
            .baseUrl(BuildConfig.AUTH_BASE_URL)
            .client(authenticatedClient)
            .addConverterFactory(GsonConverterFactory.create(orderGson))
            .build()
            .create(OrderApi::class.java)
    }

    companion object {
        /**
         * Volatile makes a newly stored instance visible to threads that read it without taking
         * the lock.
         */
        @Volatile
        private var INSTANCE: PaymentApiClient? = null

        fun getInstance(context: Context): PaymentApiClient {
            return INSTANCE ?: synchronized(this) {
                // Rechecked inside the lock so two first callers racing each other still share one
                // client, and the application context keeps an activity from being held.
                val instance = INSTANCE ?: PaymentApiClient(context.applicationContext)
                INSTANCE = instance
                instance
            }
        }
    }
}
