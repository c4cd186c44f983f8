/*
 * Builds FulfillmentApi through plainRetrofit on AUTH_BASE_URL, the same base URL that
 * AuthApiClient uses.
 */
package com.norlelia.chickeneggs.data.api

import android.content.Context
import com.norlelia.chickeneggs.BuildConfig

object FulfillmentApiClient {

    /**
     * Slots are served by the gateway without sign-in, so the context is not read here.
     */
    fun create(context: Context): FulfillmentApi {
        return plainRetrofit(BuildConfig.AUTH_BASE_URL).create(FulfillmentApi::class.java)
    }
}
