/*
 * Order endpoints: placing an order, listing orders page by page, reading one order, cancelling it
 * and capturing its payment. Placing and capturing both reply with OrderDataResponse; detail and
 * cancel both reply with OrderDetailApiResponse. Unlike CustomerApi, no method takes an
 * Authorization argument.
 */
package com.norlelia.chickeneggs.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Built on PaymentApiClient's authenticated client, which adds the Bearer header to every call.
 */
interface OrderApi {

    /**
     * The body lists the variant lines, the address, pincode, slot and payment mode, as
     * CheckoutActivity builds it.
     */
    @POST("orders")
    suspend fun placeOrder(
        @Body request: PlaceOrderRequest
    ): Response<OrderDataResponse>

    /**
     * A null status lists orders of every status.
     */
    @GET("orders")
    suspend fun getOrders(
        @Query("status") status: String?,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Response<OrdersListApiResponse>

    @GET("orders/{id}")
    suspend fun getOrderDetails(
        @Path("id") orderId: String
    ): Response<OrderDetailApiResponse>

    /**
     * The reply is the updated order detail, the same type that getOrderDetails returns.
     */
    @POST("orders/{id}/cancel")
    suspend fun cancelOrder(
        @Path("id") orderId: String,
        @Body request: CancelOrderRequest
    ): Response<OrderDetailApiResponse>

    /**
     * It sends the gateway's payment id, order id and signature for the order named in the path.
     */
    @POST("orders/{id}/capture")
    suspend fun capturePayment(
        @Path("id") orderId: String,
        @Body request: CapturePaymentRequest
    ): Response<OrderDataResponse>
}
