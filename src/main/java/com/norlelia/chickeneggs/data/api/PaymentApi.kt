/*
 * Declares the Retrofit endpoint that posts a Razorpay order request to payments/razorpay/order.
 */
package com.norlelia.chickeneggs.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface PaymentApi {

    @POST("payments/razorpay/order")
    suspend fun createRazorpayOrder(
        @Body request: RazorpayOrderRequest
    ): Response<RazorpayOrderResponse>


}
