/*
 * Builds CustomerApi on CUSTOMER_BASE_URL through plainRetrofit, so every call needs its
 * Authorization header passed in explicitly.
 */
package com.norlelia.chickeneggs.data.api

import com.norlelia.chickeneggs.BuildConfig
import com.norlelia.chickeneggs.data.local.TokenManager

object CustomerApiClient {

    /**
     * A plain client: CustomerRepository puts the Authorization header on each call itself, so the
     * tokenManager it passes is not read here.
     */
    fun create(tokenManager: TokenManager): CustomerApi {
        // A new client is built per call.
        return plainRetrofit(BuildConfig.CUSTOMER_BASE_URL).create(CustomerApi::class.java)
    }
}
