/*
 * Endpoints for the signed-in customer: reading and updating the profile, listing, creating,
 * updating and deleting addresses, and marking one as default. Every method takes the
 * Authorization header as its first argument, because the client adds none. Create and update both
 * return the stored address in an AddressResponse, which lets callers use the server's copy,
 * including its id, rather than what they sent.
 */
package com.norlelia.chickeneggs.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * authorization is the whole header value ("Bearer <token>"); the repository builds it per call.
 */
interface CustomerApi {

    @GET("customers/me")
    suspend fun getProfile(
        @Header("Authorization") authorization: String
    ): Response<CustomerProfileResponse>

    @PUT("customers/me")
    suspend fun updateProfile(
        @Header("Authorization") authorization: String,
        @Body body: UpdateProfileRequest
    ): Response<CustomerProfileResponse>

    @GET("customers/me/addresses")
    suspend fun listAddresses(
        @Header("Authorization") authorization: String
    ): Response<AddressListResponse>

    @POST("customers/me/addresses")
    suspend fun createAddress(
        @Header("Authorization") authorization: String,
        @Body body: CreateAddressRequest
    ): Response<AddressResponse>

    /**
     * The id in the path picks the address, and the body carries the changed fields.
     */
    @PUT("customers/me/addresses/{id}")
    suspend fun updateAddress(
        @Header("Authorization") authorization: String,
        @Path("id") addressId: String,
        @Body body: UpdateAddressRequest
    ): Response<AddressResponse>

    /**
     * Only the status matters, because the body is discarded as Unit.
     */
    @DELETE("customers/me/addresses/{id}")
    suspend fun deleteAddress(
        @Header("Authorization") authorization: String,
        @Path("id") addressId: String
    ): Response<Unit>

    /**
     * This is a POST with no body: the path alone names the address that becomes the default.
     */
    @POST("customers/me/addresses/{id}/default")
    suspend fun setDefaultAddress(
        @Header("Authorization") authorization: String,
        @Path("id") addressId: String
    ): Response<SetDefaultResponse>
}
