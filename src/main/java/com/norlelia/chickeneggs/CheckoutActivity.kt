/*
 * Places the cart as an order and takes it through payment, or reopens payment for an order that
 * already exists. A new order starts at onCreate, which loads the address in the background;
 * placeOrder then checks the address and slot, posts the request and clears the cart. Cash on
 * delivery goes straight to openTracking. Online payment, and the retry path, run through
 * startOnlinePayment, which opens the gateway; the gateway answers in onPaymentSuccess, which
 * captures and then opens tracking, or in onPaymentError. Two fields carry state between these
 * steps: address, set by loadAddress and read by placeOrder, and payingOrderId, which must be set
 * before the gateway opens so that onPaymentSuccess knows which order to capture.
 */
package com.norlelia.chickeneggs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.norlelia.chickeneggs.data.api.CapturePaymentRequest
import com.norlelia.chickeneggs.data.api.CustomerAddress
import com.norlelia.chickeneggs.data.api.OrderItemRequest
import com.norlelia.chickeneggs.data.api.PlaceOrderRequest
import com.norlelia.chickeneggs.data.api.RazorpayOrderRequest
import com.norlelia.chickeneggs.data.cart.CartManager
import com.norlelia.chickeneggs.data.repository.CustomerResult
import com.norlelia.chickeneggs.data.repository.PaymentResult
import com.razorpay.Checkout
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Places the cart as an order, paid cash on delivery or online through the payment gateway, then
 * opens OrderTrackingActivity. From CartActivity it gets "slot_id" and "pincode"; from My Orders it
 * gets "RETRY_ORDER_ID" (with "RETRY_AMOUNT" and maybe "RETRY_RAZORPAY_ORDER_ID") and only opens the
 * gateway for that pending order.
 */
class CheckoutActivity : AppCompatActivity(), PaymentResultWithDataListener {

    /**
     * Cast on every access; it gives the repositories used for the address, order, gateway and
     * capture calls.
     */
    private val app get() = application as NorleliaApp
    /**
     * Stays null until loadAddress finishes, and also when the customer has no address or the call
     * fails, so a tap on Place order before then only shows the address toast.
     */
    private var address: CustomerAddress? = null
    /** The order whose online payment is open in the gateway; captured on success. */
    private var payingOrderId: String? = null

    private lateinit var progressBar: ProgressBar
    private lateinit var btnPlaceOrder: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)

        progressBar = findViewById(R.id.progress_bar)
        btnPlaceOrder = findViewById(R.id.btn_place_order)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // A retry id switches the screen to pay-only mode, so none of the new-order setup below
        // runs.
        val retryId = intent.getStringExtra("RETRY_ORDER_ID")
        if (retryId != null) {
            // Retry: the order already exists, so there is no address or mode to choose.
            val amount = intent.getDoubleExtra("RETRY_AMOUNT", 0.0)
            // toInt truncates, so an amount of 249.75 is shown as ₹249.
            findViewById<TextView>(R.id.tv_total_amount).text = "₹${amount.toInt()}"
            findViewById<View>(R.id.tv_delivery_address).visibility = View.GONE
            findViewById<View>(R.id.rg_payment_mode).visibility = View.GONE
            btnPlaceOrder.text = "Pay ₹${amount.toInt()}"
            // The gateway id may be null, and then startOnlinePayment creates a new gateway order
            // for this order.
            startOnlinePayment(retryId, amount, intent.getStringExtra("RETRY_RAZORPAY_ORDER_ID"))
            return
        }

        val total = CartManager.getCartTotal(this)
        findViewById<TextView>(R.id.tv_total_amount).text = "₹${total.toInt()}"
        btnPlaceOrder.text = "Place order ₹${total.toInt()}"
        // The click listener is only set on the new-order path.
        btnPlaceOrder.setOnClickListener { placeOrder() }
        loadAddress()
    }

    private fun loadAddress() {
        val tvAddress = findViewById<TextView>(R.id.tv_delivery_address)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { app.customerRepository.listAddresses() }
            // The default address is used, else the first one, as in CartActivity.
            address = (result as? CustomerResult.Success)?.data?.let { list -> list.find { it.isDefault == true } ?: list.firstOrNull() }
            // Only non-null, non-blank parts are joined: line1 "12 Main Rd", a null landmark, city
            // "Pune" and pincode "411001" give "12 Main Rd, Pune, 411001".
            tvAddress.text = address?.let { a ->
                listOfNotNull(a.addressLine1, a.landmark, a.city, a.pincode).filter { it.isNotBlank() }.joinToString(", ")
            } ?: "No delivery address. Add one from the cart."
        }
    }

    private fun placeOrder() {
        // A local copy lets the null check smart-cast, because the property is a mutable var.
        val address = address
        val slotId = intent.getStringExtra("slot_id")
        if (address == null) {
            Toast.makeText(this, "Please add a delivery address", Toast.LENGTH_SHORT).show()
            return
        }
        if (slotId.isNullOrBlank()) {
            Toast.makeText(this, "Please select a delivery slot", Toast.LENGTH_SHORT).show()
            return
        }
        // A checked online button sends ONLINE; anything else sends COD.
        val online = findViewById<RadioButton>(R.id.rb_online).isChecked
        // The pincode from the intent wins, then the address's own pincode, then an empty string.
        val request = PlaceOrderRequest(
            items = CartManager.getCartItems(this).map { OrderItemRequest(variantId = it.variantId, qty = it.quantity) },
            addressId = address.id,
            pincode = intent.getStringExtra("pincode") ?: address.pincode.orEmpty(),
            slotId = slotId,
            paymentMode = if (online) "ONLINE" else "COD"
        )
        // The button stays disabled until fail re-enables it or the activity finishes, so a second
        // tap cannot post the order twice.
        setBusy(true)
        lifecycleScope.launch {
            when (val result = withContext(Dispatchers.IO) { app.paymentRepository.placeOrder(request) }) {
                is PaymentResult.Success -> {
                    val order = result.data
                    // The total is read before the cart is cleared, so that it can still serve as
                    // the fallback amount.
                    val total = CartManager.getCartTotal(this@CheckoutActivity)
                    // The placed order holds the cart's lines, whether or not its payment then goes through.
                    CartManager.clearCart(this@CheckoutActivity)
                    if (online) {
                        // If payableAmount "499.00" parses, 499.0 is charged; if it doesn't parse,
                        // the cart total read above is used.
                        startOnlinePayment(order.orderId, order.payableAmount.toDoubleOrNull() ?: total, null)
                    } else {
                        // The status the server gave the new order is handed to the tracking
                        // screen.
                        openTracking(order.orderId, order.status)
                    }
                }
                is PaymentResult.Error -> fail("Could not place order: ${result.message}")
                is PaymentResult.NetworkError -> fail("Network error. Please check your connection.")
            }
        }
    }

    /**
     * Opens the gateway for the order, after creating its gateway order unless one is given.
     * The gateway answers in onPaymentSuccess or onPaymentError.
     */
    private fun startOnlinePayment(orderId: String, amount: Double, gatewayOrderId: String?) {
        setBusy(true)
        // When a gateway id is given, the amount is rounded rather than truncated, so 0.29 × 100,
        // which is 28.999999999999996 in doubles, becomes 29 paise. Otherwise the server returns
        // both the gateway id and the amount.
        lifecycleScope.launch {
            // The gateway takes the amount in paise.
            val (razorpayOrderId, amountPaise) = if (gatewayOrderId != null) gatewayOrderId to Math.round(amount * 100)
            else when (val result = withContext(Dispatchers.IO) {
                app.paymentRepository.createRazorpayOrder(RazorpayOrderRequest(orderId = orderId, amount = amount))
            }) {
                is PaymentResult.Success -> result.data.razorpayOrderId to result.data.amount
                is PaymentResult.Error -> return@launch failPayment("Could not start payment: ${result.message}")
                is PaymentResult.NetworkError -> return@launch failPayment("Network error. Please check your connection.")
            }
            // It is set only after a gateway order exists and before the gateway opens, because
            // onPaymentSuccess reads it.
            payingOrderId = orderId
            // order_id ties the payment to the gateway order created or given above.
            val options = JSONObject()
                .put("name", "Norlelia")
                .put("order_id", razorpayOrderId)
                .put("currency", "INR")
                .put("amount", amountPaise)
            // The key comes from the build config; the outcome arrives in this activity's
            // PaymentResultWithDataListener methods.
            Checkout().apply { setKeyID(BuildConfig.RAZORPAY_KEY_ID) }.open(this@CheckoutActivity, options)
        }
    }

    override fun onPaymentSuccess(razorpayPaymentId: String?, data: PaymentData?) {
        // If no order was opened for payment, there is nothing to capture and the callback does
        // nothing.
        val orderId = payingOrderId ?: return
        // Missing gateway values are sent as empty strings.
        val request = CapturePaymentRequest(
            razorpayPaymentId = razorpayPaymentId.orEmpty(),
            razorpayOrderId = data?.orderId.orEmpty(),
            razorpaySignature = data?.signature.orEmpty()
        )
        lifecycleScope.launch {
            // On success, tracking opens with the status from the capture reply rather than the
            // one from placing the order.
            when (val result = withContext(Dispatchers.IO) { app.paymentRepository.capturePayment(orderId, request) }) {
                is PaymentResult.Success -> openTracking(orderId, result.data.status)
                is PaymentResult.Error -> failPayment("Payment could not be confirmed: ${result.message}")
                is PaymentResult.NetworkError -> failPayment("Network error while confirming payment.")
            }
        }
    }

    override fun onPaymentError(code: Int, response: String?, data: PaymentData?) {
        // The code, the response and the data are all ignored; every gateway error leads to the
        // same message and exit.
        failPayment("Payment failed. Your order stays pending; retry from My Orders.")
    }

    private fun openTracking(orderId: String, status: String?) {
        startActivity(Intent(this, OrderTrackingActivity::class.java).apply {
            putExtra("order_id", orderId)
            putExtra("order_status", status)
        })
        // Checkout is finished, so Back from tracking does not return to it.
        finish()
    }

    /**
     * The screen stays open with the button enabled, so the user can try placing the order again.
     */
    private fun fail(message: String) {
        setBusy(false)
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /** The order exists but is unpaid: it stays pending and can be paid again from My Orders. */
    private fun failPayment(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        // setBusy is not needed here because the activity closes.
        finish()
    }

    private fun setBusy(busy: Boolean) {
        // The progress bar and the button always change together: busy shows the bar and disables
        // the button.
        progressBar.visibility = if (busy) View.VISIBLE else View.GONE
        btnPlaceOrder.isEnabled = !busy
    }
}
