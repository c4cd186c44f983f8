package com.norlelia.chickeneggs

import com.google.gson.GsonBuilder
import com.norlelia.chickeneggs.data.api.CancelOrderRequest
import com.norlelia.chickeneggs.data.api.CapturePaymentRequest
import com.norlelia.chickeneggs.data.api.Order
import com.norlelia.chickeneggs.data.api.OrderApi
import com.norlelia.chickeneggs.data.api.OrderDetail
import com.norlelia.chickeneggs.data.api.OrderDetailApiResponse
import com.norlelia.chickeneggs.data.api.OrderDetailResponseData
import com.norlelia.chickeneggs.data.api.OrderDetailResponseDataDeserializer
import com.norlelia.chickeneggs.data.api.OrderItem
import com.norlelia.chickeneggs.data.api.OrderStatus
import com.norlelia.chickeneggs.data.api.OrdersListApiResponse
import com.norlelia.chickeneggs.data.api.OrdersListResponse
import com.norlelia.chickeneggs.data.api.PaymentApi
import com.norlelia.chickeneggs.data.api.PaymentStatus
import com.norlelia.chickeneggs.data.api.PlaceOrderRequest
import com.norlelia.chickeneggs.data.api.RazorpayOrderRequest
import com.norlelia.chickeneggs.data.repository.PaymentRepository
import com.norlelia.chickeneggs.data.repository.PaymentResult
import com.norlelia.chickeneggs.utils.DateUtils
import com.norlelia.chickeneggs.utils.OrderColors
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import java.net.ConnectException
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OrdersRulesTest {

    /** A PaymentRepository over an order API that answers the list with [list] and the detail with [detail]. */
    private fun repo(list: OrdersListResponse? = null, detail: () -> Response<OrderDetailApiResponse> = { TODO() }) = PaymentRepository(
        object : PaymentApi { override suspend fun createRazorpayOrder(request: RazorpayOrderRequest) = TODO() },
        object : OrderApi {
            override suspend fun placeOrder(request: PlaceOrderRequest) = TODO()
            // The list answer ignores status, page and limit; all pagination comes from the
            // OrdersListResponse the test passes in.
            override suspend fun getOrders(status: String?, page: Int, limit: Int) = Response.success(OrdersListApiResponse(list))
            // The detail answer is a lambda, so each test can return a success or an HTTP error,
            // or throw.
            override suspend fun getOrderDetails(orderId: String) = detail()
            override suspend fun cancelOrder(orderId: String, request: CancelOrderRequest) = TODO()
            override suspend fun capturePayment(orderId: String, request: CapturePaymentRequest) = TODO()
        })

    @Test
    fun orderConversionsLineTotalsAndPages() = runBlocking {
        // Only one amount, 430.0, is passed; no payable amount is given.
        val row = Order("ORD1", OrderStatus.CONFIRMED, PaymentStatus.PENDING, 430.0, "2024-03-05T14:30:00.000Z")
        suspend fun page(n: Int, more: Boolean) =
            (repo(OrdersListResponse(listOf(row), n, 20, 60, more)).getOrders(page = n) as PaymentResult.Success).data
        // 60 orders at 20 per page make 3 pages, yet the expected count is 4 when the response
        // says more pages follow and 3 when it does not.
        assertEquals(listOf(4, 3), listOf(page(3, true), page(3, false)).map { it.pagination.totalPages })
        // Both amounts come out as strings, and the payable one equals the total when the row
        // gives only one amount.
        assertEquals("430.0" to "430.0", page(1, false).items.single().let { it.totalAmount to it.payableAmount })

        // Expected line totals: Eggs 2 × (50 + 5 tax) = 110; Tikka keeps its given total of 149
        // rather than 150; Curry cut 3 × 10 = 30.
        val items = listOf(OrderItem("v1", "Eggs", qty = 2, price = 50.0, tax = 5.0), OrderItem("v2", "Tikka", qty = 1, price = 150.0, total = 149.0),
            OrderItem("v3", "Curry cut", qty = 3, price = 10.0))
        val detail = OrderDetail("ORD1", OrderStatus.CONFIRMED, PaymentStatus.PENDING, 289.0, 289.0, items = items, createdAt = "x")
        val data = repo(detail = { Response.success(OrderDetailApiResponse(OrderDetailResponseData(detail))) }).getOrderDetails("ORD1")
        assertEquals(listOf("110.0", "149.0", "30.0"), (data as PaymentResult.Success).data.items!!.map { it.total })
    }

    @Test
    fun orderDetailMessagesByHttpCodeAndFailure() = runBlocking {
        suspend fun load(answer: () -> Response<OrderDetailApiResponse>) = repo(detail = answer).getOrderDetail("ORD1")
        // Every error carries the same body, so only the status code decides the message.
        suspend fun http(code: Int) = load { Response.error(code, """{"error":{"code":"X"}}""".toResponseBody()) }
        // 401, 404, 429 and 503 map to fixed messages; 409 has none, and the raw error body is
        // returned instead.
        assertEquals(listOf("Session expired. Please login again.", "Order not found", "Too many requests. Please wait and try again.",
            "Server error. Please try again later.", """{"error":{"code":"X"}}"""),
            listOf(401, 404, 429, 503, 409).map { (http(it) as PaymentResult.Error).message })
        // A refused connection becomes NetworkError, not Error.
        assertEquals(PaymentResult.NetworkError("Cannot connect to server. Server may be down."), load { throw ConnectException("refused") })
        // repo() has no detail answer and would throw if it were called, so the blank id has to be
        // rejected before any request is made.
        assertEquals(PaymentResult.Error("Invalid order ID"), repo().getOrderDetail(" "))
    }

    @Test
    fun orderDetailDeserializerTakesWrappedAndBareOrder() {
        val gson = GsonBuilder().registerTypeAdapter(OrderDetailResponseData::class.java, OrderDetailResponseDataDeserializer()).create()
        // The amounts are JSON integers, so payable_amount 92 is read as 92.0.
        val order = """{"order_id":"ORD7","status":"PREPARING","payment_status":"PAID","total_amount":92,"payable_amount":92,"items":[],"created_at":"x"}"""
        // The same order nested under data.order and placed directly under data must decode alike.
        for (json in listOf("""{"data":{"order":$order}}""", """{"data":$order}""")) {
            val got = gson.fromJson(json, OrderDetailApiResponse::class.java).data!!.order
            assertEquals(Triple("ORD7", OrderStatus.PREPARING, 92.0), Triple(got.orderId, got.status, got.payableAmount))
        }
    }

    @Test
    fun dateUtilsFormatsAndFallsBack() {
        val at = Date.from(Instant.parse("2024-03-05T14:30:00Z"))
        // The expected text uses the default locale and time zone, so the check holds in whatever
        // zone the test runs.
        val shown = SimpleDateFormat("MMM dd, yyyy, hh:mm a", Locale.getDefault()).format(at)
        // Times with and without milliseconds format alike, and a string that is not a date, such
        // as "soon", comes back unchanged.
        assertEquals(listOf(shown, shown, "soon"), listOf("2024-03-05T14:30:00.000Z", "2024-03-05T14:30:00Z", "soon").map(DateUtils::formatDate))
        assertEquals(listOf("Mar 05, 2024", "tomorrow"), listOf("2024-03-05", "tomorrow").map(DateUtils::formatDeliveryDate))
        val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        // Ages in seconds: 10 is Just now, 150 is cut down to 2m, 5 h 1 min gives 5h, and 30 h
        // gives Yesterday.
        assertEquals(listOf("Just now", "2m ago", "5h ago", "Yesterday"),
            listOf(10L, 150L, 5 * 3600L + 60, 30 * 3600L).map { DateUtils.getRelativeTime(iso.format(Instant.now().minusSeconds(it))) })
    }

    @Test
    fun retryPaymentOnlyForPendingOnlineOrdersNotCancelled() {
        // Retry is allowed only for a pending ONLINE payment on an order that is not cancelled; a
        // delivered order still qualifies, while COD or a null method does not.
        val cases = listOf(
            Triple(OrderStatus.CREATED, PaymentStatus.PENDING, "ONLINE") to true,
            Triple(OrderStatus.DELIVERED, PaymentStatus.PENDING, "ONLINE") to true,
            Triple(OrderStatus.CANCELLED, PaymentStatus.PENDING, "ONLINE") to false,
            Triple(OrderStatus.CREATED, PaymentStatus.PAID, "ONLINE") to false,
            Triple(OrderStatus.CONFIRMED, PaymentStatus.PENDING, "COD") to false,
            Triple(OrderStatus.CREATED, PaymentStatus.PENDING, null) to false)
        assertEquals(cases.map { it.second }, cases.map { (c, _) -> OrderColors.canRetryPayment(c.first, c.second, c.third) })
    }
}
