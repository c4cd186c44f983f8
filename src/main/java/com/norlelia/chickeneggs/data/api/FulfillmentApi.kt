/*
 * Gets the delivery slots for one pincode on one date, both sent as query parameters of a single
 * GET.
 */
package com.norlelia.chickeneggs.data.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface FulfillmentApi {

    /**
     * date is "YYYY-MM-DD"; an unserviceable pincode gives an empty slot list.
     */
    @GET("fulfillment/slots")
    suspend fun getSlots(
        @Query("pincode") pincode: String,
        @Query("date") date: String
    ): Response<SlotsResponse>
}
