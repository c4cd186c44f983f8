/*
 * Robolectric tests of CheckoutActivity against the stub Backend and the stub payment Checkout.
 * customer builds a fresh app with a signed-in, named customer, addresses and a two-line cart.
 * checkout then opens the screen with the extras the cart would pass. A test presses Place order,
 * follows to tracking, and checks the order stored in the stub and the cart that is left. The
 * tests cover COD, online paid, online left unpaid with a later retry, and refusal when the
 * address or slot is missing.
 */
package com.norlelia.chickeneggs

import android.content.Intent
import android.widget.RadioButton
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.android.material.button.MaterialButton
import com.norlelia.chickeneggs.data.api.CreateAddressRequest
import com.norlelia.chickeneggs.data.cart.CartItem
import com.norlelia.chickeneggs.data.cart.CartManager
import com.norlelia.chickeneggs.data.repository.FulfillmentResult
import com.norlelia.chickeneggs.data.repository.PaymentResult
import com.razorpay.Checkout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class CheckoutJobsTest {

    /**
     * Set by customer, so every test must call customer before any other helper.
     */
    private lateinit var app: NorleliaApp

    /**
     * A new customer signed in and named through the app's repositories, with a cart of 2 x v-curry-500 (140)
     * and 1 x v-tikka-250 (150) from the seed; [addresses] in pincode 500001 are created in order, the last as
     * default. Returns the first of today's slots for 500001, as CartActivity preselects it.
     */
    private fun customer(vararg addresses: String): String = runBlocking(Dispatchers.IO) {
        // Every test uses the same phone number. The last test expects zero orders for it, so each
        // fresh app must start with no orders.
        app = freshApp()
        signIn(app, "9876500131")
        app.customerRepository.updateProfile("Asha", null, null, null)
        // Only the last address is made the default. With "7 Old Street" then "12 Lake Road",
        // checkout must pick 12 Lake Road even though it was added second.
        addresses.forEachIndexed { i, line ->
            app.customerRepository.createAddress(CreateAddressRequest(label = "Home", addressLine1 = line, city = "Hyderabad",
                state = "Telangana", pincode = "500001", lat = 17.4, lng = 78.5, isDefault = i == addresses.lastIndex))
        }
        // The cart is 2 × 140 + 1 × 150 = 430, the total checked below.
        CartManager.addToCart(app, CartItem("1", "v-curry-500", "p-curry-cut", "Chicken Curry Cut", "500 g", "500 g", 140.0, 160.0, 2, ""))
        CartManager.addToCart(app, CartItem("2", "v-tikka-250", "p-tikka", "Chicken Tikka", "250 g", "250 g", 150.0, 150.0, 1, ""))
        (app.fulfillmentRepository.getSlots("500001") as FulfillmentResult.Success).data.first().effectiveSlotId()
    }

    /** CheckoutActivity as CartActivity's Pay starts it (a null extra left out), once its address lookup is done. */
    private fun checkout(slotId: String?, pincode: String?): CheckoutActivity {
        val intent = Intent(app, CheckoutActivity::class.java)
        slotId?.let { intent.putExtra("slot_id", it) }
        pincode?.let { intent.putExtra("pincode", it) }
        val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, intent).setup().get()
        // The address is looked up asynchronously, and the placeholder starts with "Loading" until
        // the lookup is done.
        idleUntil { !text(checkout, R.id.tv_delivery_address).startsWith("Loading") }
        return checkout
    }

    private fun text(a: CheckoutActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun place(a: CheckoutActivity) = a.findViewById<MaterialButton>(R.id.btn_place_order).performClick()
    /**
     * Reads each key as a string, so a number such as 430 comes back as "430.0".
     */
    private fun JsonObject.values(vararg keys: String) = keys.map { get(it).asString }
    /**
     * Finds the placed order in the stub through the order_id that tracking was started with.
     */
    private fun placed(tracking: OrderTrackingActivity) = Backend.order(tracking.intent.getStringExtra("order_id")!!)!!

    @Test
    fun cashOnDeliveryPlacesTheCartToTheDefaultAddressEmptiesItAndOpensTracking() {
        val slot = customer("7 Old Street", "12 Lake Road")
        val checkout = checkout(slot, "500001")
        assertEquals("12 Lake Road, Hyderabad, 500001", text(checkout, R.id.tv_delivery_address))
        assertEquals("₹430", text(checkout, R.id.tv_total_amount))
        place(checkout)
        val order = placed(follow(checkout, OrderTrackingActivity::class.java))
        // A COD order is confirmed at once, while its payment stays pending.
        assertEquals(listOf("CONFIRMED", "PENDING", "COD", "430.0"), order.values("status", "payment_status", "payment_mode", "total_amount"))
        assertEquals(listOf(listOf("v-curry-500", "2"), listOf("v-tikka-250", "1")),
            order.getAsJsonArray("items").map { it.asJsonObject.values("variant_id", "qty") })
        assertEquals(slot, order.getAsJsonObject("slot_details").get("slot_id").asString)
        assertEquals("12 Lake Road", order.getAsJsonObject("delivery_address").get("address_line1").asString)
        assertTrue(CartManager.getCartItems(app).isEmpty())
    }

    @Test
    fun onlineLeftUnpaidStaysPendingEmptiesTheCartAndRetryFromMyOrdersCapturesIt() {
        val checkout = checkout(customer("12 Lake Road"), "500001")
        // No payment success is armed, so the stub checkout fails the payment.
        checkout.findViewById<RadioButton>(R.id.rb_online).performClick()
        place(checkout)
        idleUntil { checkout.isFinishing }
        assertEquals("Payment failed. Your order stays pending; retry from My Orders.", ShadowToast.getTextOfLatestToast())
        assertTrue(CartManager.getCartItems(app).isEmpty())

        // The row My Orders lists, passed on as MyOrdersActivity.retryPayment does.
        val row = (runBlocking(Dispatchers.IO) { app.paymentRepository.getOrdersList() } as PaymentResult.Success).data.items.single()
        assertEquals(listOf("CREATED", "PENDING"), Backend.order(row.orderId)!!.values("status", "payment_status"))
        // The retry intent is built from the listed row, as the orders screen would build it.
        val retry = Intent(app, CheckoutActivity::class.java).putExtra("RETRY_ORDER_ID", row.orderId).putExtra("RETRY_AMOUNT", row.totalAmount)
        row.razorpayOrderId?.let { retry.putExtra("RETRY_RAZORPAY_ORDER_ID", it) }
        // Armed before the activity is built, because a retry intent starts payment with no Place
        // order click.
        Checkout.succeedNextPayment()
        val again = Robolectric.buildActivity(CheckoutActivity::class.java, retry).setup().get()
        val order = placed(follow(again, OrderTrackingActivity::class.java))
        // The same order id comes back paid, so the retry paid the existing order rather than
        // placing a new one.
        assertEquals(listOf(row.orderId, "CONFIRMED", "PAID"), order.values("order_id", "status", "payment_status"))
    }

    @Test
    fun onlinePaidIsCapturedAndEmptiesTheCart() {
        val checkout = checkout(customer("12 Lake Road"), "500001")
        checkout.findViewById<RadioButton>(R.id.rb_online).performClick()
        Checkout.succeedNextPayment()
        place(checkout)
        val order = placed(follow(checkout, OrderTrackingActivity::class.java))
        // With no discount, the payable amount equals the cart total of 430.
        assertEquals(listOf("CONFIRMED", "PAID", "ONLINE", "430.0"), order.values("status", "payment_status", "payment_mode", "payable_amount"))
        assertFalse(order.get("razorpay_payment_id").isJsonNull)
        assertTrue(CartManager.getCartItems(app).isEmpty())
    }

    @Test
    fun withoutAddressOrSlotSaysSoAndSendsNothing() {
        // A customer with a cart but no address; the slot that customer returns is not used here.
        customer()
        val checkout = checkout(null, null)
        assertEquals("No delivery address. Add one from the cart.", text(checkout, R.id.tv_delivery_address))
        place(checkout)
        assertEquals("Please add a delivery address", ShadowToast.getTextOfLatestToast())
        runBlocking(Dispatchers.IO) { app.customerRepository.createAddress(CreateAddressRequest(label = "Home",
            addressLine1 = "12 Lake Road", city = "Hyderabad", state = "Telangana", pincode = "500001", lat = 17.4, lng = 78.5)) }
        // Once an address exists, a checkout with a pincode but no slot must stop at the slot
        // check instead.
        val noSlot = checkout(null, "500001")
        place(noSlot)
        assertEquals("Please select a delivery slot", ShadowToast.getTextOfLatestToast())
        // The condition is always true, so this only lets pending work run for one step. Any order
        // the clicks had sent would have landed by then.
        idleUntil(stepMs = 100) { true }
        assertFalse(checkout.isFinishing || noSlot.isFinishing)
        // No order was placed, and both cart lines are still there.
        assertEquals(0, (runBlocking(Dispatchers.IO) { app.paymentRepository.getOrdersList() } as PaymentResult.Success).data.total)
        assertEquals(2, CartManager.getCartItems(app).size)
    }
}
