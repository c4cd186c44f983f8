/*
 * Shows the full detail screen for one order. It reads the order ID from the launching intent,
 * fetches the detail through the application's payment repository off the main thread, and fills
 * the layout from the result. onCreate must inflate the layout and run setupViews before
 * loadOrderDetail, because loading uses the progressBar and scrollView fields that setupViews
 * assigns. While loading, the progress bar replaces the scroll view. On success the screen renders
 * via displayOrderDetail; on errors it shows non-cancellable dialogs that either close the screen
 * or, for network errors, retry the same load.
 */
package com.norlelia.chickeneggs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.norlelia.chickeneggs.data.api.OrderDetail
import com.norlelia.chickeneggs.data.repository.PaymentResult
import com.norlelia.chickeneggs.utils.DateUtils
import com.norlelia.chickeneggs.utils.OrderColors
import com.norlelia.chickeneggs.utils.toInitialCaps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrderDetailActivity : AppCompatActivity() {

    /**
     * Both fields are assigned only in setupViews, so any access before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var scrollView: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.e("OrderDetailActivity", "==================== onCreate START ====================")
        super.onCreate(savedInstanceState)
        Log.e("OrderDetailActivity", "After super.onCreate()")

        // If inflation throws, the activity finishes and returns before any view lookup, so
        // neither setupViews nor loadOrderDetail runs against a missing layout.
        try {
            setContentView(R.layout.activity_order_detail)
            Log.e("OrderDetailActivity", "After setContentView()")
        } catch (e: Exception) {
            Log.e("OrderDetailActivity", "ERROR in setContentView: ${e.message}", e)
            finish()
            return
        }

        // Support both ORDER_ID and order_id
        val orderId: String? = intent.getStringExtra("ORDER_ID")
            ?: intent.getStringExtra("order_id")

        Log.e("OrderDetailActivity", "Order ID from intent: $orderId")

        // When both extras exist, ORDER_ID wins. Only a value missing from both closes the screen;
        // an empty string passes this check and is sent to the repository unchanged.
        if (orderId == null) {
            Log.e("OrderDetailActivity", "Order ID is NULL - finishing activity")
            Toast.makeText(this, "Invalid order ID", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // This order is required: loadOrderDetail sets visibility on the lateinit fields that
        // setupViews assigns.
        Log.e("OrderDetailActivity", "Calling setupViews()")
        setupViews()
        Log.e("OrderDetailActivity", "Calling loadOrderDetail()")
        loadOrderDetail(orderId)
        Log.e("OrderDetailActivity", "==================== onCreate END ====================")
    }

    private fun setupViews() {
        // Back button
        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener {
            finish()
            overridePendingTransition(0, 0)  // No animation
        }

        // Progress bar & scrollview
        progressBar = findViewById(R.id.progress_bar)
        scrollView = findViewById(R.id.scroll_view)
    }

    private fun loadOrderDetail(orderId: String) {

        Log.e("OrderDetailActivity", "================================")
        Log.e("OrderDetailActivity", "LOADING ORDER DETAILS")
        Log.e("OrderDetailActivity", "Order ID: $orderId")
        Log.e("OrderDetailActivity", "================================")

        val app = application as? NorleliaApp

        val repo = app?.paymentRepository

        // Covers both an application object that is not NorleliaApp and a null repository.
        if (repo == null) {
            Log.e("OrderDetailActivity", "PaymentRepository is null!")
            Toast.makeText(this, "App initialization error", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        Log.e("OrderDetailActivity", "Repository OK, starting fetch...")
        // The content stays hidden until a successful render sets it visible again, so on every
        // error path only the dialog is shown over an empty screen.
        progressBar.visibility = View.VISIBLE
        scrollView.visibility = View.GONE

        // lifecycleScope cancels this coroutine if the activity is destroyed mid-fetch, so none of
        // the view code below runs then. withContext moves only the repository call to the IO
        // dispatcher and resumes on the main thread for the view updates.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                repo.getOrderDetail(orderId)
            }

            when (result) {
                is PaymentResult.Success -> {
                    Log.d("OrderDetailActivity", "Order detail loaded successfully")
                    // Binding errors are caught here so a bad field becomes a dialog instead of a
                    // crash. In that case the visibility line is skipped and the content stays
                    // hidden.
                    try {
                        displayOrderDetail(result.data)
                        scrollView.visibility = View.VISIBLE
                    } catch (e: Exception) {
                        Log.e("OrderDetailActivity", "Error displaying order detail", e)
                        AlertDialog.Builder(this@OrderDetailActivity)
                            .setTitle("Error")
                            .setMessage("Could not display order details: ${e.message}")
                            .setPositiveButton("OK") { dialog, _ ->
                                dialog.dismiss()
                                finish()
                            }
                            .setCancelable(false)
                            .show()
                    }
                }

                is PaymentResult.Error -> {
                    Log.e("OrderDetailActivity", "Failed to load order: ${result.message}")
                    AlertDialog.Builder(this@OrderDetailActivity)
                        .setTitle("Error Loading Order")
                        .setMessage("Failed to load order details:\n\n${result.message}")
                        .setPositiveButton("OK") { dialog, _ ->
                            dialog.dismiss()
                            finish()
                        }
                        .setCancelable(false)
                        .show()
                }

                is PaymentResult.NetworkError -> {
                    Log.e("OrderDetailActivity", "Network error: ${result.message}")
                    AlertDialog.Builder(this@OrderDetailActivity)
                        .setTitle("Network Error")
                        .setMessage("Could not connect to server:\n\n${result.message}\n\nPlease check your internet connection.")
                        .setPositiveButton("Retry") { dialog, _ ->
                            dialog.dismiss()
                            // Retry re-enters loadOrderDetail with the same ID, which shows the
                            // progress bar again and launches a fresh coroutine. Because the
                            // dialog is non-cancellable, the user must choose Retry or Cancel.
                            loadOrderDetail(orderId)
                        }
                        .setNegativeButton("Cancel") { dialog, _ ->
                            dialog.dismiss()
                            finish()
                        }
                        .setCancelable(false)
                        .show()
                }
            }

            // This runs after every branch, including while a dialog is still open, so the spinner
            // is hidden once the fetch returns regardless of outcome.
            progressBar.visibility = View.GONE
        }
    }

    /**
     * All display text here is built from literals and concatenation rather than string resources.
     * The header shows the first eight characters of the ID, so "a1b2c3d4-e5f6" becomes "Order
     * #a1b2c3d4"; shorter IDs are shown whole.
     */
    @SuppressLint("SetTextI18n")
    private fun displayOrderDetail(detail: OrderDetail) {
        // Header: short order ID + date
        findViewById<TextView>(R.id.text_order_id)?.text = "Order #${detail.orderId.take(8)}"
        findViewById<TextView>(R.id.text_order_date)?.text = DateUtils.formatDate(detail.createdAt)

        // Status chips with colors
        val statusChip = findViewById<Chip>(R.id.chip_status)
        statusChip?.apply {
            text = OrderColors.getStatusDisplayName(detail.status)
            setChipBackgroundColorResource(OrderColors.getStatusColor(detail.status))
        }

        val paymentChip = findViewById<Chip>(R.id.chip_payment_status)
        paymentChip?.apply {
            // The chip shows the name of paymentStatus unchanged, while its colour comes from the
            // same value through OrderColors.
            text = detail.paymentStatus.name
            setChipBackgroundColorResource(OrderColors.getPaymentStatusColor(detail.paymentStatus))
        }

        // Items
        val itemsContainer = findViewById<LinearLayout>(R.id.items_container)
        // Old rows are cleared first so repeated calls do not append duplicate items. A null items
        // list leaves the container empty.
        itemsContainer?.removeAllViews()

        detail.items?.forEach { item ->
            val itemView = layoutInflater.inflate(R.layout.item_order_item, itemsContainer, false)

            // Product name
            itemView.findViewById<TextView>(R.id.text_product_name)?.let { view ->
                view.text = item.productName.toInitialCaps()
            }

            // Variant name (hide if not useful)
            val variantView = itemView.findViewById<TextView>(R.id.text_variant_name)
            if (variantView != null) {
                val variant = item.variantName
                val product = item.productName

                // The comparison with the product name is exact and happens before toInitialCaps.
                // So variant "Brown Eggs" with product "Brown Eggs" is hidden, but "brown eggs" is
                // shown.
                if (!variant.isNullOrBlank() && variant != product) {
                    variantView.text = variant.toInitialCaps()
                    variantView.visibility = View.VISIBLE
                } else {
                    variantView.visibility = View.GONE
                }
            }

            // SKU (show only if present)
            itemView.findViewById<TextView>(R.id.text_sku)?.apply {
                // Only null hides the SKU; an empty string still shows "SKU: ".
                if (item.sku != null) {
                    text = "SKU: ${item.sku}"
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }

            // Price calculation
            val unitPrice = item.price + (item.tax ?: 0.0)
            // The unit price includes per-item tax. Example: price 50.0, tax 2.5 and qty 3 show "3
            // × ₹52.50" here and a line total of ₹157.50 below.
            itemView.findViewById<TextView>(R.id.text_quantity)?.text =
                "${item.qty} × ₹${"%.2f".format(unitPrice)}"

            // Line total
            val lineTotal = item.qty * unitPrice
            itemView.findViewById<TextView>(R.id.text_total)?.text =
                "₹${"%.2f".format(lineTotal)}"

            itemsContainer?.addView(itemView)
        }

        // Delivery Address (structured address if present, otherwise summary)
        val deliveryAddress = if (detail.deliveryAddress != null) {
            // Each present part goes on its own line. Null parts are skipped, but blank name,
            // phone or address lines are still appended.
            val addr = detail.deliveryAddress
            buildString {
                addr.name?.let { append("$it\n") }
                addr.phone?.let { append("$it\n") }
                addr.addressLine1?.let { append("$it\n") }
                addr.addressLine2?.let { append("$it\n") }
                addr.landmark?.let { append("Landmark: $it\n") }
                // Only non-blank parts are joined. Example: city "Pune", blank state and pincode
                // "411001" give "Pune, 411001". The trim removes the trailing newline left when no
                // city line follows. If nothing remains, the result is null and "—" is shown,
                // because the summary is used only when the structured address itself is null.
                if (!addr.city.isNullOrBlank() || !addr.state.isNullOrBlank() || !addr.pincode.isNullOrBlank()) {
                    append(listOf(addr.city, addr.state, addr.pincode).filter { !it.isNullOrBlank() }.joinToString(", "))
                }
            }.trim().takeIf { it.isNotBlank() }
        } else {
            detail.deliveryAddressSummary?.takeIf { it.isNotBlank() }
        }

        findViewById<TextView>(R.id.text_delivery_address)?.text = deliveryAddress ?: "—"

        // Delivery Slot: date + slot name
        val deliverySlotDisplay = when {
            // Structured slot details take priority over the top-level deliveryDate and
            // deliverySlotName fields.
            detail.slotDetails != null -> {
                val slot = detail.slotDetails
                "${DateUtils.formatDeliveryDate(slot.deliveryDate)}, ${slot.slotName}"
            }
            // Example: a null deliveryDate with deliverySlotName " Morning " gives "—, Morning". A
            // date with a blank slot name gives just the formatted date.
            detail.deliveryDate != null || !detail.deliverySlotName.isNullOrBlank() -> {
                buildString {
                    val date = detail.deliveryDate?.let { DateUtils.formatDeliveryDate(it) } ?: "—"
                    append(date)
                    val slotName = detail.deliverySlotName?.trim().orEmpty()
                    if (slotName.isNotEmpty()) {
                        append(", $slotName")
                    }
                }
            }
            else -> "—"
        }

        findViewById<TextView>(R.id.text_delivery_slot)?.text = deliverySlotDisplay

        // Hide delivery card if nothing meaningful
        val deliveryCard = findViewById<View>(R.id.card_delivery_details)
        // The card is hidden only when no address text resolved and the slot line fell through to
        // "—".
        if ((deliveryAddress == null || deliveryAddress == "—") && deliverySlotDisplay == "—") {
            deliveryCard?.visibility = View.GONE
        } else {
            deliveryCard?.visibility = View.VISIBLE
        }

        // Payment Breakdown (payment details may be missing)
        val paymentDetails = detail.paymentDetails  // nullable

        if (paymentDetails != null) {
            findViewById<TextView>(R.id.text_subtotal)?.text = "₹${"%.2f".format(paymentDetails.subtotal)}"
            findViewById<TextView>(R.id.text_tax)?.text = "₹${"%.2f".format(paymentDetails.tax)}"
            findViewById<TextView>(R.id.text_delivery_charges)?.text = "₹${"%.2f".format(paymentDetails.deliveryCharges)}"

            // Discount
            val discount = paymentDetails.discount
            // The discount row appears only for positive values; null, zero or negative values
            // hide it. The wallet row below follows the same rule.
            if (discount != null && discount > 0) {
                findViewById<LinearLayout>(R.id.layout_discount)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_discount)?.text = "- ₹${"%.2f".format(discount)}"
            } else {
                findViewById<LinearLayout>(R.id.layout_discount)?.visibility = View.GONE
            }

            // Wallet
            val wallet = paymentDetails.walletAmountUsed
            if (wallet != null && wallet > 0) {
                findViewById<LinearLayout>(R.id.layout_wallet)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_wallet)?.text = "- ₹${"%.2f".format(wallet)}"
            } else {
                findViewById<LinearLayout>(R.id.layout_wallet)?.visibility = View.GONE
            }

            // Total: the rows above, with charges added and discount and wallet taken off
            val computedTotal = paymentDetails.subtotal + paymentDetails.tax + paymentDetails.deliveryCharges -
                (discount ?: 0.0) - (wallet ?: 0.0)

            // The total is computed from the displayed rows rather than read from a total field.
            // Example: 200 + 10 + 30 − 20 − 50 gives ₹170.00.
            findViewById<TextView>(R.id.text_payment_total)?.text = "₹${"%.2f".format(computedTotal)}"

        } else {
            // Fallback when payment details are missing
            val fallbackSubtotal = detail.items?.sumOf { item ->
                val unitPrice = item.price + (item.tax ?: 0.0)
                item.qty * unitPrice
            } ?: 0.0

            // The fallback subtotal uses the same per-line formula as the item rows. Example: 3 ×
            // 52.50 + 1 × 40.00 gives ₹197.50. Tax and delivery charges show "—". The total equals
            // this subtotal, and the wallet row is shown beside it without being deducted.
            findViewById<TextView>(R.id.text_subtotal)?.text = "₹${"%.2f".format(fallbackSubtotal)}"
            findViewById<TextView>(R.id.text_tax)?.text = "—"
            findViewById<TextView>(R.id.text_delivery_charges)?.text = "—"
            findViewById<LinearLayout>(R.id.layout_discount)?.visibility = View.GONE

            val walletAmount = detail.walletUsed ?: 0.0
            if (walletAmount > 0) {
                findViewById<LinearLayout>(R.id.layout_wallet)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_wallet)?.text = "- ₹${"%.2f".format(walletAmount)}"
            } else {
                findViewById<LinearLayout>(R.id.layout_wallet)?.visibility = View.GONE
            }

            findViewById<TextView>(R.id.text_payment_total)?.text = "₹${"%.2f".format(fallbackSubtotal)}"
        }

        // Payment Mode
        findViewById<TextView>(R.id.text_payment_mode)?.text = when (detail.paymentMode) {
            "ONLINE" -> "Online Payment (Razorpay)"
            "COD" -> "Cash on Delivery"
            // Matching is exact, so "cod" falls to the else branch. Any other mode, such as "UPI",
            // is shown verbatim.
            null, "" -> "—"
            else -> detail.paymentMode
        }

        // Cancellation Info (if any)
        detail.cancellationDetails?.let { cancel ->
            findViewById<View>(R.id.layout_cancellation)?.visibility = View.VISIBLE
            // When reason is null, the text ends with the newline after the "By:" line.
            findViewById<TextView>(R.id.text_cancellation_info)?.text = buildString {
                append("Cancelled on: ${DateUtils.formatDate(cancel.cancelledAt)}\n")
                append("By: ${cancel.cancelledBy}\n")
                cancel.reason?.let { append("Reason: $it") }
            }
        } ?: run {
            // This runs only when cancellationDetails is null. The let block ends in an
            // assignment, so it yields Unit and never null.
            findViewById<View>(R.id.layout_cancellation)?.visibility = View.GONE
        }
    }
}
