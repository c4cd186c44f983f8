/*
 * Robolectric tests of the account, profile, orders list, order detail, tracking and failed OTP
 * screens against the stub Backend. Each test starts with freshApp. It then uses customer to sign
 * in and place orders through the app's own repositories. Only after that are the activities
 * built, so they load real data from the stub. Screens load their data asynchronously, so every
 * check on the screen first waits in idleUntil until the expected state appears.
 */
package com.norlelia.chickeneggs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.norlelia.chickeneggs.data.api.CreateAddressRequest
import com.norlelia.chickeneggs.data.api.OrderItemRequest
import com.norlelia.chickeneggs.data.api.PlaceOrderRequest
import com.norlelia.chickeneggs.data.repository.CustomerResult
import com.norlelia.chickeneggs.data.repository.FulfillmentResult
import com.norlelia.chickeneggs.data.repository.PaymentResult
import com.norlelia.chickeneggs.util.ErrorLogger
import com.norlelia.chickeneggs.utils.DateUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import stubs.backend.Backend
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AccountOrdersJobsTest {

    /**
     * A getter rather than a stored value, so each access returns the application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NorleliaApp

    /**
     * Signs [phone] in through the app's repositories, and with [modes] given adds an address in a serviceable
     * pincode and places one order a mode (2 x v-curry-500 at 140 + 1 x v-tikka-250 at 150), oldest first.
     */
    private fun customer(phone: String, vararg modes: String): List<String> = runBlocking(Dispatchers.IO) {
        signIn(app, phone)
        // With no modes the customer is only signed in, which leaves an account with no address
        // and no orders.
        if (modes.isEmpty()) return@runBlocking emptyList()
        // Casting to Success makes a failed setup call throw here, before any screen is built.
        val address = (app.customerRepository.createAddress(CreateAddressRequest(label = "Home", addressLine1 = "12 Lake Road",
            city = "Hyderabad", state = "Telangana", pincode = "500001", lat = 17.4, lng = 78.5)) as CustomerResult.Success).data
        val slot = (app.fulfillmentRepository.getSlots("500001") as FulfillmentResult.Success).data.first()
        // Each order costs 2 × 140 + 1 × 150 = 430, the amount that later retry and detail checks
        // expect.
        modes.map { mode ->
            val items = listOf(OrderItemRequest("v-curry-500", 2), OrderItemRequest("v-tikka-250", 1))
            (app.paymentRepository.placeOrder(PlaceOrderRequest(items, address, "500001", slot.slotId, mode)) as PaymentResult.Success).data.orderId
        }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * An Activity's views are searched through its window's decor view.
     */
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)

    /**
     * Rows are not bound until the RecyclerView is measured and laid out. The fixed 1080 × 8000
     * size is tall enough for every row these tests read. findViewHolderForAdapterPosition would
     * return null for a row that is not bound, hence the !!.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 8000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun accountCardRowsAndLogout() {
        // The new customer has no profile details yet, so the incomplete-profile card is expected
        // to show.
        freshApp(); customer("9876500016")
        val ctl = Robolectric.buildActivity(AccountActivity::class.java).setup()
        val account = ctl.get()
        val card = account.findViewById<View>(R.id.card_profile_incomplete)
        idleUntil { card.visibility == View.VISIBLE }
        // The profile is completed behind the screen's back. The pause and resume make the
        // activity load it again, and the card must then hide.
        runBlocking(Dispatchers.IO) { app.customerRepository.updateProfile("Ravi", "ravi@example.com", "MALE", "1990-01-15") }
        ctl.pause().resume()
        idleUntil { card.visibility == View.GONE }
        for ((id, cls) in listOf(R.id.row_my_profile to MyProfileActivity::class.java, R.id.row_orders to MyOrdersActivity::class.java,
                R.id.row_addresses to SelectLocationActivity::class.java)) {
            // nextStartedActivity takes each started intent off the queue, so each assertion sees
            // only the activity its own click started.
            account.findViewById<View>(id).performClick()
            assertEquals(cls.name, shadowOf(account).nextStartedActivity.component?.className)
        }
        // The token is read before logout, since logout clears it from the app.
        val token = app.authRepository.getTokenManager().accessToken
        account.findViewById<View>(R.id.row_logout).performClick()
        follow(account, LoginActivity::class.java)
        // Calling the stub gateway directly with the old token and getting 401 shows that logout
        // also ended the session on the server.
        val me = URL("http://127.0.0.1:${Backend.GATEWAY_PORT}/api/auth/me").openConnection() as HttpURLConnection
        me.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(401, me.responseCode)
    }

    @Test
    fun myProfileShowsAndEditReturnsOk() {
        freshApp(); customer("9876500017")
        runBlocking(Dispatchers.IO) { app.customerRepository.updateProfile("Asha Rao", "asha@example.com", "FEMALE", "1992-05-09") }
        val profile = Robolectric.buildActivity(MyProfileActivity::class.java).setup().get()
        idleUntil { text(profile, R.id.tv_name) == "Asha Rao" }
        // The stored date 1992-05-09 is shown day first, as 09/05/1992.
        assertEquals("09/05/1992", text(profile, R.id.tv_dob))
        profile.findViewById<View>(R.id.btn_edit).performClick()
        // Edit opens the profile form for a result, so the intent is taken from the for-result
        // queue.
        val started = shadowOf(profile).nextStartedActivityForResult
        assertEquals(CompleteProfileActivity::class.java.name, started.intent.component?.className)
        val edit = Robolectric.buildActivity(CompleteProfileActivity::class.java, started.intent).setup().get()
        // Marks the form as opened on top of another screen, as it is when reached through Edit.
        shadowOf(edit).setIsTaskRoot(false)
        val name = edit.findViewById<EditText>(R.id.et_name)
        idleUntil { name.text.toString() == "Asha Rao" }
        name.setText("Asha Reddy")
        edit.findViewById<View>(R.id.btn_save).performClick()
        // Saving is asynchronous, so the test waits for the form to finish before reading its
        // result.
        idleUntil { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // Robolectric does not pass the result back by itself, so it is delivered by hand. The
        // profile screen must then show the new name.
        shadowOf(profile).receiveResult(started.intent, Activity.RESULT_OK, null)
        idleUntil { text(profile, R.id.tv_name) == "Asha Reddy" }
    }

    @Test
    fun myOrdersListFilterRetryAndEmptyState() {
        freshApp()
        // The orders are placed oldest first: cod1, then online, then cod2. The list is expected
        // newest first, as cod2, online, cod1.
        val (cod1, online, cod2) = customer("9876500018", "COD", "ONLINE", "COD")
        val ctl = Robolectric.buildActivity(MyOrdersActivity::class.java).setup()
        val orders = ctl.get()
        val rv = orders.findViewById<RecyclerView>(R.id.rv_orders)
        val ids = { (rv.adapter as OrdersAdapter).currentList.map { it.orderId } }
        idleUntil { text(orders, R.id.tv_title) == "My Orders (3)" && ids() == listOf(cod2, online, cod1) }
        val retry = (0..2).map { row(rv, it).findViewById<View>(R.id.button_retry_payment) }
        // Only the ONLINE order, placed without any payment, offers Retry payment. The two COD
        // rows hide the button.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), retry.map { it.visibility })
        assertEquals(3, (0..2).map { text(row(rv, it), R.id.text_order_id) }.distinct().size)
        retry[1].performClick()
        val checkout = shadowOf(orders).nextStartedActivity
        assertEquals(CheckoutActivity::class.java.name, checkout.component?.className)
        // The retry intent carries the order's id and its total of 430.0.
        assertEquals(online, checkout.getStringExtra("RETRY_ORDER_ID"))
        assertEquals(430.0, checkout.getDoubleExtra("RETRY_AMOUNT", 0.0), 0.001)
        // Filtering on Confirmed keeps only the two COD orders and drops the unpaid online one.
        orders.findViewById<View>(R.id.chip_confirmed).performClick()
        idleUntil { text(orders, R.id.tv_title) == "My Orders (2)" && ids() == listOf(cod2, cod1) }
        ctl.pause().resume()
        Thread.sleep(200) // the refresh on return has asked for CONFIRMED orders; its reply is not taken in yet
        // Switching back to All while the stale Confirmed reply is still pending. The title must
        // end at 3, so a late reply for an old filter must not win.
        orders.findViewById<View>(R.id.chip_all).performClick()
        idleUntil { text(orders, R.id.tv_title) == "My Orders (3)" }

        // Signing in a second customer with no orders replaces the session. A new orders screen
        // must then show the empty state and hide the list.
        customer("9876500019")
        val none = Robolectric.buildActivity(MyOrdersActivity::class.java).setup().get()
        idleUntil { none.findViewById<View>(R.id.empty_state).visibility == View.VISIBLE }
        assertEquals(View.GONE, none.findViewById<View>(R.id.rv_orders).visibility)
    }

    @Test
    fun orderDetailShowsPlacedOrder() {
        freshApp()
        val (id) = customer("9876500020", "COD")
        // Adds a delivery charge of 30 and a discount of 20 to the stored order, so the detail
        // screen has non-zero values to show.
        Backend.editOrder(id) { getAsJsonObject("payment_details").run { addProperty("delivery_charges", 30.0); addProperty("discount", 20.0) } }
        val intent = Intent(app, OrderDetailActivity::class.java).putExtra("ORDER_ID", id)
        val detail = Robolectric.buildActivity(OrderDetailActivity::class.java, intent).setup().get()
        idleUntil { detail.findViewById<View>(R.id.scroll_view).visibility == View.VISIBLE }
        val items = detail.findViewById<LinearLayout>(R.id.items_container)
        // Each item row shows the name, then "qty × unit price", then the line total; for example
        // 2 × ₹140.00 gives ₹280.00.
        assertEquals(listOf("Chicken Curry Cut 2 × ₹140.00 ₹280.00", "Chicken Tikka 1 × ₹150.00 ₹150.00"), (0 until items.childCount).map {
            val v = items.getChildAt(it)
            "${text(v, R.id.text_product_name)} ${text(v, R.id.text_quantity)} ${text(v, R.id.text_total)}"
        })
        assertEquals("12 Lake Road\nHyderabad, Telangana, 500001", text(detail, R.id.text_delivery_address))
        // The delivery date is read from the stub and formatted with DateUtils, so the expectation
        // does not depend on the day the test runs.
        val day = Backend.order(id)!!.get("delivery_date").asString
        assertEquals("${DateUtils.formatDeliveryDate(day)}, Morning", text(detail, R.id.text_delivery_slot))
        // The payable total is 430 + 30 delivery − 20 discount = ₹440.00, with tax shown as ₹0.00.
        assertEquals(listOf("₹430.00", "₹0.00", "₹30.00", "₹440.00", "Cash on Delivery"),
            listOf(R.id.text_subtotal, R.id.text_tax, R.id.text_delivery_charges, R.id.text_payment_total, R.id.text_payment_mode).map { text(detail, it) })
    }

    @Test
    fun trackingTimelineAndCancelOnlyBeforePreparing() {
        freshApp()
        // Both orders are COD, and so both start as CONFIRMED. The second is then moved to
        // PREPARING in the stub.
        val (confirmed, preparing) = customer("9876500021", "COD", "COD")
        Backend.setStatus(preparing, "PREPARING")
        // Both screens get "CONFIRMED" in the order_status extra. The preparing order's screen
        // must still show it as being prepared, so the shown status is expected to come from the
        // server.
        fun track(id: String) = Robolectric.buildActivity(OrderTrackingActivity::class.java,
            Intent(app, OrderTrackingActivity::class.java).putExtra("order_id", id).putExtra("order_status", "CONFIRMED")).setup().get()
        fun menu(a: Activity) = a.findViewById<View>(R.id.iv_more).performClick().let { ShadowPopupMenu.getLatestPopupMenu() }

        val tracking = track(confirmed)
        val rv = tracking.findViewById<RecyclerView>(R.id.rv_timeline)
        // The timeline has five steps once it has loaded.
        idleUntil { rv.adapter!!.itemCount == 5 }
        assertEquals("✓", text(row(rv, 0), R.id.tv_step_icon))
        assertEquals("Your order is confirmed", text(row(rv, 1), R.id.tv_step_subtitle))
        // A step not yet reached shows its 1-based number, here 3 for the third step.
        assertEquals(View.VISIBLE to "3", row(rv, 2).findViewById<TextView>(R.id.tv_step_number).let { it.visibility to it.text.toString() })
        val popup = menu(tracking)
        val cancel = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == "Cancel Order" }
        // The popup is never drawn on screen, so the item is chosen through its click listener.
        // The confirm dialog's positive button is then pressed.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(cancel)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { tracking.isFinishing }
        // After cancelling, the screen finishes and the stub holds the order as CANCELLED.
        assertEquals("CANCELLED", Backend.order(confirmed)!!.get("status").asString)

        val later = track(preparing)
        val rv2 = later.findViewById<RecyclerView>(R.id.rv_timeline)
        idleUntil { rv2.adapter!!.itemCount == 5 }
        assertEquals("Your order is being prepared", text(row(rv2, 2), R.id.tv_step_subtitle))
        val titles = menu(later).menu.let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } }
        // Once the order is being prepared, the menu no longer offers Cancel Order.
        assertEquals(listOf("View Order Details", "Need Help"), titles)
    }

    @Test
    fun failedSignInWritesAuthLineToLogFile() {
        freshApp()
        val intent = Intent(app, VerifyOtpActivity::class.java).putExtra("phone_number", "+919876500022")
        val verify = Robolectric.buildActivity(VerifyOtpActivity::class.java, intent).setup().get()
        // The stub rejects this six-digit code, and the app gets OTP_INVALID with HTTP 400.
        listOf(R.id.et_otp_1, R.id.et_otp_2, R.id.et_otp_3, R.id.et_otp_4, R.id.et_otp_5, R.id.et_otp_6)
            .forEach { verify.findViewById<EditText>(it).setText("1") }
        verify.findViewById<View>(R.id.btn_verify).performClick()
        val log = File(ErrorLogger.getLogFilePath(app))
        // Two lines are expected in the log file: one from the repository with its code and HTTP
        // status, and one from the activity. Each follows a closing bracket.
        idleUntil { log.exists() && log.readText().let { "] AUTH verifyOtp | code=OTP_INVALID | http=400" in it && "] AUTH VerifyOtpActivity.verifyOtp" in it } }
    }
}
