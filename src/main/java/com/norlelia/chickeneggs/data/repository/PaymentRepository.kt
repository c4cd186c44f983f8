/*
 * Turns the order and payment HTTP endpoints of OrderApi and PaymentApi into PaymentResult values,
 * so callers never handle raw responses or exceptions. Every method follows the same path: log the
 * request, make one suspend call, then return Success with the unwrapped payload, Error when the
 * HTTP status fails or the payload is missing, or NetworkError when anything in the call throws.
 * getOrders and getOrdersList hit the same list endpoint, and getOrderDetails and getOrderDetail
 * hit the same detail endpoint. The two pairs differ only in whether the server model is converted
 * into the flatter OrderData/OrderListData shapes. The class keeps no mutable state, so calls are
 * independent and may run in any order.
 */
package com.norlelia.chickeneggs.data.repository

import android.util.Log

import com.norlelia.chickeneggs.data.api.CancelOrderRequest
import com.norlelia.chickeneggs.data.api.CapturePaymentRequest
import com.norlelia.chickeneggs.data.api.OrderApi
import com.norlelia.chickeneggs.data.api.OrderData
import com.norlelia.chickeneggs.data.api.OrderDetail
import com.norlelia.chickeneggs.data.api.OrderItemData
import com.norlelia.chickeneggs.data.api.OrderListData
import com.norlelia.chickeneggs.data.api.OrdersListResponse
import com.norlelia.chickeneggs.data.api.PaginationData
import com.norlelia.chickeneggs.data.api.PaymentApi
import com.norlelia.chickeneggs.data.api.PlaceOrderRequest
import com.norlelia.chickeneggs.data.api.RazorpayOrderRequest
import com.norlelia.chickeneggs.data.api.RazorpayOrderResponse

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/**
 * The two API interfaces are supplied by the caller, and all network work goes through them. Each
 * method builds its result from a single response and caches nothing between calls.
 */
class PaymentRepository(
    private val paymentApi: PaymentApi,
    private val orderApi: OrderApi
) {
    /**
     * Tag shared by every log line in the class, so all of this repository's output can be
     * filtered together.
     */
    private val TAG = "PaymentRepository"

    /**
     * Place a new order
     */
    suspend fun placeOrder(request: PlaceOrderRequest): PaymentResult<OrderData> {
        // The try covers the whole call, including reading the body. An exception from the request
        // or from reading the error body becomes NetworkError rather than escaping to the caller.
        return try {
            Log.d(TAG, "Placing order: items=${request.items.size}, payment_mode=${request.paymentMode}")
            
            val response = orderApi.placeOrder(request)
            if (response.isSuccessful) {
                // Both a null body and a body whose data field is null reach the same Error branch
                // below.
                val orderData = response.body()?.data
                if (orderData != null) {
                    Log.d(TAG, "Order placed successfully: order_id=${orderData.orderId}, amount=${orderData.payableAmount}")
                    PaymentResult.Success(orderData)
                } else {
                    Log.e(TAG, "Order response body is null")
                    PaymentResult.Error("Invalid response from server")
                }
            } else {
                // The error body is read into a String once and reused for both the log and the
                // result, because an OkHttp response body stream can be consumed only once.
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "Failed to place order: ${response.code()} - $errorBody")
                // The server's raw error text becomes the user-facing message when there is one.
                // With no error body, a 500 yields "Failed to place order: 500".
                PaymentResult.Error(errorBody ?: "Failed to place order: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Network error placing order", e)
            // Any exception thrown inside the try lands here as NetworkError, not only I/O
            // failures. Its message is used when present, else the generic text.
            PaymentResult.NetworkError(e.message ?: "Network error")
        }
    }

    /**
     * Create a Razorpay order
     */
    suspend fun createRazorpayOrder(request: RazorpayOrderRequest): PaymentResult<RazorpayOrderResponse> {
        return try {
            Log.d(TAG, "Creating Razorpay order: order_id=${request.orderId}, amount=${request.amount}")
            
            val response = paymentApi.createRazorpayOrder(request)
            if (response.isSuccessful) {
                // Unlike the order endpoints, the payment gateway response is the payload itself
                // and is not unwrapped from a data field.
                val razorpayData = response.body()
                if (razorpayData != null) {
                    Log.d(TAG, "Razorpay order created: razorpay_order_id=${razorpayData.razorpayOrderId}")
                    PaymentResult.Success(razorpayData)
                } else {
                    Log.e(TAG, "Razorpay order response body is null")
                    PaymentResult.Error("Invalid response from payment gateway")
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "Failed to create Razorpay order: ${response.code()} - $errorBody")
                PaymentResult.Error(errorBody ?: "Failed to create payment order: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Network error creating Razorpay order", e)
            PaymentResult.NetworkError(e.message ?: "Network error")
        }
    }

    /**
     * Capture payment for an order
     */
    suspend fun capturePayment(orderId: String, request: CapturePaymentRequest): PaymentResult<OrderData> {
        return try {
            Log.d(TAG, "Capturing payment for order: $orderId")
            
            // The order ID travels in the path, separately from the capture request body.
            val response = orderApi.capturePayment(orderId, request)
            if (response.isSuccessful) {
                val orderData = response.body()?.data
                if (orderData != null) {
                    Log.d(TAG, "Payment captured successfully: status=${orderData.status}, payment_status=${orderData.paymentStatus}")
                    PaymentResult.Success(orderData)
                } else {
                    Log.e(TAG, "Capture response body is null")
                    PaymentResult.Error("Invalid response from server")
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "Capture payment FAILED: orderId=$orderId, httpCode=${response.code()}, errorBody=$errorBody")
                PaymentResult.Error(errorBody ?: "Failed to capture payment: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Network error capturing payment: orderId=$orderId", e)
            PaymentResult.NetworkError(e.message ?: "Network error")
        }
    }

    /**
     * Get orders with optional status filter and pagination
     */
    suspend fun getOrders(
        status: String? = null,
        page: Int = 1,
        limit: Int = 20
    ): PaymentResult<OrderListData> {
        return try {
            Log.d(TAG, "Fetching orders: status=$status, page=$page, limit=$limit")
            
            val response = orderApi.getOrders(status, page, limit)
            if (response.isSuccessful) {
                val responseBody = response.body()
                val ordersData = responseBody?.data
                if (ordersData != null) {
                    // The server's page-based list is reshaped into OrderListData. totalPages is
                    // inferred, not reported: on page 2 with hasMore true it becomes 3, and with
                    // hasMore false it stays 2. It is therefore at most one page ahead of the
                    // current page.
                    Log.d(TAG, "Orders fetched successfully: count=${ordersData.items.size}")
                    // Convert OrdersListResponse to OrderListData
                    val orderListData = OrderListData(
                        items = ordersData.items.map {
                            // Status enums are stored by constant name via .name, and amounts
                            // become strings. payableAmount is filled from totalAmount here, while
                            // getOrderDetails takes it from its own field, so the two can differ
                            // for the same order.
                            OrderData(
                                orderId = it.orderId,
                                status = it.status.name,
                                paymentStatus = it.paymentStatus.name,
                                totalAmount = it.totalAmount.toString(),
                                payableAmount = it.totalAmount.toString(),
                                createdAt = it.createdAt
                            )
                        },
                        pagination = PaginationData(
                            currentPage = ordersData.page,
                            totalPages = if (ordersData.hasMore) ordersData.page + 1 else ordersData.page,
                            totalItems = ordersData.total,
                            itemsPerPage = ordersData.limit
                        )
                    )
                    // Only the fields set above are filled; any other OrderData fields keep their
                    // defaults for list entries.
                    PaymentResult.Success(orderListData)
                } else {
                    Log.e(TAG, "Orders response body is null")
                    PaymentResult.Error("Invalid response from server")
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "Failed to fetch orders: ${response.code()} - $errorBody")
                PaymentResult.Error(errorBody ?: "Failed to fetch orders: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Network error fetching orders", e)
            PaymentResult.NetworkError(e.message ?: "Network error")
        }
    }

    /**
     * Get order details by order ID
     */
    suspend fun getOrderDetails(orderId: String): PaymentResult<OrderData> {
        return try {
            Log.d(TAG, "Fetching order details: $orderId")
            
            val response = orderApi.getOrderDetails(orderId)
            if (response.isSuccessful) {
                val orderDetailResponse = response.body()
                val orderData = orderDetailResponse?.data
                // The safe-call chain folds a null body, null data and a null order into the
                // single Error branch.
                if (orderData?.order != null) {
                    val orderDetail = orderData.order
                    Log.d(TAG, "Order details fetched: status=${orderDetail.status}")
                    // Convert OrderDetail to OrderData
                    val convertedOrderData = OrderData(
                        orderId = orderDetail.orderId,
                        status = orderDetail.status.name,
                        paymentStatus = orderDetail.paymentStatus.name,
                        totalAmount = orderDetail.totalAmount.toString(),
                        payableAmount = orderDetail.payableAmount.toString(),
                        items = orderDetail.items?.map {
                            // Items are flattened into strings, and a null variantName becomes
                            // empty. When the server omits total, it is rebuilt as qty × (price +
                            // tax), with missing tax counted as 0.0. For example, qty 2, price
                            // 50.0 and tax 2.5 give 105.0, stored as "105.0".
                            OrderItemData(
                                variantId = it.variantId,
                                productName = it.productName,
                                variantName = it.variantName ?: "",
                                qty = it.qty,
                                price = it.price.toString(),
                                total = (it.total ?: (it.qty * (it.price + (it.tax ?: 0.0)))).toString()
                            )
                        },
                        deliveryAddress = if (orderDetail.deliveryAddress != null) {
                            "${orderDetail.deliveryAddress.addressLine1 ?: ""}, ${orderDetail.deliveryAddress.city} - ${orderDetail.deliveryAddress.pincode}"
                        } else {
                            // Without a structured address the summary field is used as is. With
                            // one, the text is "line1, city - pincode", and a null addressLine1
                            // leaves the string starting with ", ".
                            orderDetail.deliveryAddressSummary
                        },
                        createdAt = orderDetail.createdAt
                    )
                    // Converted detail is returned in the same OrderData shape used by placeOrder
                    // and capturePayment, so callers can treat these results alike.
                    PaymentResult.Success(convertedOrderData)
                } else {
                    // Despite the log text, this branch is also taken when the body exists but its
                    // data or order is null.
                    Log.e(TAG, "Order details response body is null")
                    PaymentResult.Error("Invalid response from server")
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "Failed to fetch order details: ${response.code()} - $errorBody")
                PaymentResult.Error(errorBody ?: "Failed to fetch order details: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Network error fetching order details", e)
            PaymentResult.NetworkError(e.message ?: "Network error")
        }
    }

    /**
     * Get all orders with optional status filter and pagination
     */
    suspend fun getOrdersList(
        status: String? = null,
        page: Int = 1,
        limit: Int = 20
    ): PaymentResult<OrdersListResponse> {
        return try {
            Log.d(TAG, "Fetching orders list: status=$status, page=$page, limit=$limit")
            
            // Same request as getOrders, but the server's OrdersListResponse is returned
            // unconverted, keeping fields such as hasMore that OrderListData only approximates.
            val response = orderApi.getOrders(status, page, limit)
            if (response.isSuccessful) {
                val responseBody = response.body()
                val ordersData = responseBody?.data
                if (ordersData != null) {
                    Log.d(TAG, "Orders fetched successfully: count=${ordersData.items.size}")
                    PaymentResult.Success(ordersData)
                } else {
                    Log.e(TAG, "Orders response body is null")
                    PaymentResult.Error("Invalid response from server")
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "Failed to fetch orders: ${response.code()} - $errorBody")
                PaymentResult.Error(errorBody ?: "Failed to fetch orders: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Network error fetching orders", e)
            PaymentResult.NetworkError(e.message ?: "Network error")
        }
    }

    /**
     * Get order details (full detail view)
     * GET /orders/{orderId}
     */
    suspend fun getOrderDetail(orderId: String): PaymentResult<OrderDetail> {
        // A blank ID such as "" or "   " is rejected before any request is made. This check sits
        // outside the try, so it can never produce NetworkError.
        if (orderId.isBlank()) {
            Log.e(TAG, "Order ID is blank")
            return PaymentResult.Error("Invalid order ID")
        }
        // Every log line in this method uses error level, so this trace shows even when debug logs
        // are filtered out.
        return try {
            Log.e(TAG, "========================================")
            Log.e(TAG, "Fetching order detail: $orderId")
            Log.e(TAG, "URL: GET /orders/$orderId")
            Log.e(TAG, "========================================")
            
            val response = orderApi.getOrderDetails(orderId)
            // The status code is logged before branching, so it appears in both the success and
            // failure paths.
            Log.e(TAG, "Response code: ${response.code()}")
            
            if (response.isSuccessful) {
                val responseBody = response.body()
                Log.e(TAG, "Response body is null: ${responseBody == null}")
                
                // The early return exits the whole function from inside the try, skipping the
                // order extraction below.
                if (responseBody == null) {
                    Log.e(TAG, "\u26a0\ufe0f Response body is completely NULL!")
                    return PaymentResult.Error("Empty response from server")
                }
                
                // The response wraps order in "order" field
                val orderDetail = responseBody.data?.order
                Log.e(TAG, "Order data is null: ${orderDetail == null}")
                
                // A body that is present but lacks data or order gets a more specific message than
                // the empty-body case above.
                if (orderDetail != null) {
                    Log.e(TAG, "\u2705 Order detail fetched successfully!")
                    Log.e(TAG, "Order ID: ${orderDetail.orderId}")
                    Log.e(TAG, "Status: ${orderDetail.status}")
                    Log.e(TAG, "Items count: ${orderDetail.items?.size ?: 0}")
                    PaymentResult.Success(orderDetail)
                } else {
                    Log.e(TAG, "\u26a0\ufe0f Order data is NULL!")
                    PaymentResult.Error("Invalid response: order data is missing")
                }
            } else {
                val errorBody = response.errorBody()?.string()
                // The error body is logged before the status mapping below, so the server's text
                // is still recorded when a fixed message replaces it.
                Log.e(TAG, "Failed to fetch order detail: ${response.code()} - $errorBody")
                
                // Provide user-friendly error messages based on HTTP code
                val errorMessage = when (response.code()) {
                    // Codes 401, 404, 429, 500, 502 and 503 get fixed messages and ignore the
                    // server text. Any other code, such as 400, uses the error body or else
                    // "Failed to fetch order detail (Error 400)".
                    401 -> "Session expired. Please login again."
                    404 -> "Order not found"
                    429 -> "Too many requests. Please wait and try again."
                    500, 502, 503 -> "Server error. Please try again later."
                    else -> errorBody ?: "Failed to fetch order detail (Error ${response.code()})"
                }
                
                PaymentResult.Error(errorMessage)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception fetching order detail: ${e.javaClass.simpleName} - ${e.message}", e)
            // Exception types are checked in the order listed and the first match wins. Unlisted
            // exceptions fall back to their message or to the class name, for example "Network
            // error: IllegalStateException".
            e.printStackTrace()
            
            // Provide detailed network error messages
            val errorMessage = when (e) {
                is UnknownHostException -> "Cannot reach server. Please check your internet connection."
                is SocketTimeoutException -> "Connection timeout. Please try again."
                is ConnectException -> "Cannot connect to server. Server may be down."
                is SSLException -> "SSL connection error. Please check your connection."
                else -> e.message ?: "Network error: ${e.javaClass.simpleName}"
            }
            // Unlike the other methods, the message here depends on the exception type rather than
            // always using e.message.
            PaymentResult.NetworkError(errorMessage)
        }
    }

    /**
     * Cancel order
     */
    suspend fun cancelOrder(orderId: String, reason: String? = null): PaymentResult<OrderDetail> {
        return try {
            Log.d(TAG, "Cancelling order: $orderId, reason=$reason")
            
            // A null reason is passed through in the request rather than replaced with a default.
            val request = CancelOrderRequest(reason = reason)
            val response = orderApi.cancelOrder(orderId, request)
            
            if (response.isSuccessful) {
                // The server answers a cancel with the updated order wrapped in data.order, the
                // same shape getOrderDetail unwraps. The caller therefore gets the full
                // post-cancel OrderDetail.
                val orderDetail = response.body()?.data?.order
                if (orderDetail != null) {
                    Log.d(TAG, "Order cancelled successfully: status=${orderDetail.status}")
                    PaymentResult.Success(orderDetail)
                } else {
                    Log.e(TAG, "Cancel order response body is null")
                    PaymentResult.Error("Invalid response from server")
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "Failed to cancel order: ${response.code()} - $errorBody")
                // As in the other methods, the server's error text takes priority over the
                // fallback that includes the status code.
                PaymentResult.Error(errorBody ?: "Failed to cancel order: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Network error cancelling order", e)
            PaymentResult.NetworkError(e.message ?: "Network error")
        }
    }
}
