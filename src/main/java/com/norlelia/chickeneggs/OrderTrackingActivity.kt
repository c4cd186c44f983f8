/*
 * Shows the tracking view for one order. It reads the order id and the last known status from the
 * launching intent, fetches the order from the application's payment repository on the IO
 * dispatcher, and fills in the header fields and a five-step status timeline. While the activity
 * is resumed, a main-looper handler repeats the fetch every 30 seconds as a background refresh,
 * which suppresses error toasts and reports status changes through a small label. The overflow
 * menu can cancel the order, open the detail screen or show a help toast, and the included footer
 * links to the other screens.
 */
package com.norlelia.chickeneggs

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norlelia.chickeneggs.data.api.OrderDetail
import com.norlelia.chickeneggs.data.api.OrderStatus
import com.norlelia.chickeneggs.data.repository.PaymentResult
import com.norlelia.chickeneggs.utils.DateUtils

import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrderTrackingActivity : AppCompatActivity() {

    private lateinit var tvRestaurantName: TextView
    private lateinit var tvOrderTimeItems: TextView
    private lateinit var tvOrderId: TextView
    private lateinit var tvOrderDate: TextView
    private lateinit var tvOrderAmount: TextView
    private lateinit var rvTimeline: RecyclerView
    private lateinit var tvAutoRefreshStatus: TextView

    private lateinit var timelineAdapter: StatusTimelineAdapter

    private var orderId: String? = null
    /**
     * Holds an OrderStatus name as a string. It starts from the intent extra and is overwritten
     * after each successful load, and it drives both change detection in loadOrderData and whether
     * showOptionsMenu offers cancellation.
     */
    private var orderStatus: String? = null
    /**
     * The last successfully loaded order; updateTimeline reads its cancellation reason, so it has
     * to be assigned before displayOrderData runs.
     */
    private var orderDetail: OrderDetail? = null

    // Auto-refresh handler
    private val autoRefreshHandler = Handler(Looper.getMainLooper())
    private val autoRefreshInterval = 30000L // 30 seconds
    /**
     * Reposts itself after each run, so a single post keeps the 30 second cycle going until
     * removeCallbacks is called; the next run is queued as soon as the fetch is launched, not when
     * it completes.
     */
    private val autoRefreshRunnable = object : Runnable {
        override fun run() {
            loadOrderData(isBackground = true)  // Pass true for background refresh
            autoRefreshHandler.postDelayed(this, autoRefreshInterval)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views must be bound before loadOrderData is called, because its coroutine writes to
        // them.
        setContentView(R.layout.activity_order_tracking)

        // Back button
        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener {
            finish()
            // Zero animation resources turn off the exit transition, matching the other
            // navigations in this screen.
            overridePendingTransition(0, 0)
        }

        // More options button
        findViewById<ImageView>(R.id.iv_more)?.setOnClickListener {
            showOptionsMenu()
        }

        // Initialize views
        tvRestaurantName = findViewById(R.id.tv_restaurant_name)
        tvOrderTimeItems = findViewById(R.id.tv_order_time_items)
        tvOrderId = findViewById(R.id.tv_order_id)
        tvOrderDate = findViewById(R.id.tv_order_date)
        tvOrderAmount = findViewById(R.id.tv_order_amount)
        rvTimeline = findViewById(R.id.rv_timeline)
        tvAutoRefreshStatus = findViewById(R.id.tv_auto_refresh_status)

        // Get data from intent
        orderId = intent.getStringExtra("order_id")
        orderStatus = intent.getStringExtra("order_status")

        // Setup timeline
        setupTimeline()

        setupFooterNavigation()

        // Load order data
        loadOrderData(false)
    }

    private fun setupTimeline() {
        timelineAdapter = StatusTimelineAdapter()
        rvTimeline.layoutManager = LinearLayoutManager(this)
        rvTimeline.adapter = timelineAdapter
    }

    private fun loadOrderData(isBackground: Boolean) {
        val currentOrderId = orderId ?: return

        if (!isBackground) {
            Log.d("OrderTracking", "Loading order data for: $currentOrderId")
        } else {
            Log.d("OrderTracking", "Auto-refreshing order: $currentOrderId")

            // Show subtle background refresh indicator
            tvAutoRefreshStatus.text = "🔄 Checking for updates..."
            tvAutoRefreshStatus.alpha = 1f
        }

        // The coroutine belongs to lifecycleScope, so it is cancelled when the activity is
        // destroyed, and the code after withContext resumes on the main thread where views may be
        // touched.
        lifecycleScope.launch {
            // If the application is not a NorleliaApp, or has no repository, the null check below
            // treats the service as unavailable.
            val app = application as? NorleliaApp
            val paymentRepository = app?.paymentRepository

            if (paymentRepository == null) {
                if (!isBackground) {
                    Toast.makeText(
                        this@OrderTrackingActivity,
                        "Service unavailable",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // Update status label
                tvAutoRefreshStatus.text = "🔄 Live tracking active"
                return@launch
            }

            // The repository call runs on an IO thread; only its result comes back to the main
            // thread.
            val result = withContext(Dispatchers.IO) {
                paymentRepository.getOrderDetail(currentOrderId)
            }

            if (result is PaymentResult.Success) {
                // Check if status changed
                val statusChanged = orderStatus != result.data.status.name
                Log.d("OrderTracking", "Order loaded - Status: ${result.data.status}, Changed: $statusChanged")

                // Store order detail
                orderDetail = result.data
                orderStatus = result.data.status.name

                // Update UI
                displayOrderData(result.data)

                if (statusChanged && isBackground) {
                    // Show update notification
                    tvAutoRefreshStatus.text = "✓ Status updated!"
                    tvAutoRefreshStatus.setTextColor(getColor(android.R.color.holo_green_dark))

                    // Reset to normal after 3 seconds
                    Handler(Looper.getMainLooper()).postDelayed({
                        tvAutoRefreshStatus.text = "🔄 Live tracking active"
                        tvAutoRefreshStatus.setTextColor(getColor(R.color.primary_color))
                    }, 3000)

                    Toast.makeText(
                        this@OrderTrackingActivity,
                        "Order status updated!",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (isBackground) {
                    // Just update to normal state
                    tvAutoRefreshStatus.text = "🔄 Live tracking active"
                }
            } else {
                if (!isBackground) {
                    Toast.makeText(
                        this@OrderTrackingActivity,
                        "Failed to load order details",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // Update status label
                tvAutoRefreshStatus.text = "🔄 Live tracking active"

                Log.e("OrderTracking", "Failed to load order: $result")
            }
        }
    }

    private fun displayOrderData(order: OrderDetail) {
        // Restaurant name
        tvRestaurantName.text = "Norlelia"

        // Time and items
        val itemCount = order.items?.size ?: 0
        val time = DateUtils.formatDate(order.createdAt)
        tvOrderTimeItems.text = "$time • $itemCount items"

        // Order ID and date
        tvOrderId.text = "Order #${order.orderId.takeLast(8)}"
        tvOrderDate.text = "Placed on ${DateUtils.formatDate(order.createdAt)}"

        // Amount
        val formatter = NumberFormat.getCurrencyInstance(Locale("en", "IN"))
        tvOrderAmount.text = formatter.format(order.totalAmount)

        // Update timeline
        updateTimeline(order.status)
    }

    private fun updateTimeline(currentStatus: OrderStatus) {
        val steps = mutableListOf<TimelineStep>()

        // Define all possible statuses in order
        val allStatuses = listOf(
            OrderStatus.CREATED to "Order Placed",
            OrderStatus.CONFIRMED to "Order Confirmed",
            OrderStatus.PREPARING to "Preparing",
            OrderStatus.OUT_FOR_DELIVERY to "Out for Delivery",
            OrderStatus.DELIVERED to "Delivered"
        )

        // For example, PREPARING gives index 2, so Placed and Confirmed are completed, Preparing
        // is current and the last two are pending. A status not in the list, such as CANCELLED,
        // gives -1, so no step is completed or current.
        val currentIndex = allStatuses.indexOfFirst { it.first == currentStatus }

        allStatuses.forEachIndexed { index, (status, title) ->
            val isCompleted = index < currentIndex
            val isCurrent = index == currentIndex

            // The else branches are needed because OrderStatus also has values outside these five,
            // such as CANCELLED.
            val icon = when (status) {
                OrderStatus.CREATED -> "✓"
                OrderStatus.CONFIRMED -> "✓"
                OrderStatus.PREPARING -> "👨‍🍳"
                OrderStatus.OUT_FOR_DELIVERY -> "🚚"
                OrderStatus.DELIVERED -> "✓"
                else -> null
            }

            val subtitle = if (isCurrent) {
                when (status) {
                    OrderStatus.CREATED -> "We're processing your order"
                    OrderStatus.CONFIRMED -> "Your order is confirmed"
                    OrderStatus.PREPARING -> "Your order is being prepared"
                    OrderStatus.OUT_FOR_DELIVERY -> "Order is on the way"
                    OrderStatus.DELIVERED -> "Order has been delivered"
                    else -> null
                }
            } else null

            steps.add(
                TimelineStep(
                    title = title,
                    subtitle = subtitle,
                    isCompleted = isCompleted,
                    isCurrent = isCurrent,
                    icon = icon
                )
            )
        }

        // If order is cancelled, show that
        if (currentStatus == OrderStatus.CANCELLED) {
            // A cancelled order replaces the five-step list with a single current step. Its
            // subtitle is the stored cancellation reason, or generic text when there is none.
            steps.clear()
            steps.add(
                TimelineStep(
                    title = "Order Cancelled",
                    subtitle = orderDetail?.cancellationDetails?.reason ?: "Order has been cancelled",
                    isCompleted = false,
                    isCurrent = true,
                    icon = "❌"
                )
            )
        }

        // A freshly built list is submitted on each refresh.
        timelineAdapter.submitList(steps)
    }

    private fun showOptionsMenu() {
        val popup = PopupMenu(this, findViewById(R.id.iv_more))

        // Add menu items based on order status
        val canCancel = listOf("CREATED", "CONFIRMED").contains(orderStatus)

        if (canCancel) {
            // Item ids 1 to 3 are matched in the click listener below; id 1 is only added when
            // cancellation is allowed.
            popup.menu.add(0, 1, 0, "Cancel Order")
        }
        popup.menu.add(0, 2, 0, "View Order Details")
        popup.menu.add(0, 3, 0, "Need Help")

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> {
                    showCancelOrderDialog()
                    true
                }
                2 -> {
                    openOrderDetails()
                    true
                }
                3 -> {
                    Toast.makeText(this, "Opening help center...", Toast.LENGTH_SHORT).show()
                    true
                }
                else -> false
            }
        }

        popup.show()
    }

    private fun showCancelOrderDialog() {
        AlertDialog.Builder(this)
            .setTitle("Cancel Order?")
            .setMessage("Are you sure you want to cancel this order?")
            .setPositiveButton("Yes, Cancel") { _, _ ->
                cancelOrder()
            }
            .setNegativeButton("No", null)
            .show()
    }

    private fun cancelOrder() {
        val currentOrderId = orderId ?: return

        // An indeterminate progress dialog that stays up until one of the branches below dismisses
        // it.
        val progressDialog = ProgressDialog.show(
            this,
            "Cancelling Order",
            "Please wait...",
            true
        )

        lifecycleScope.launch {
            val app = application as? NorleliaApp
            val paymentRepository = app?.paymentRepository

            if (paymentRepository == null) {
                progressDialog.dismiss()
                Toast.makeText(this@OrderTrackingActivity, "Service unavailable", Toast.LENGTH_SHORT).show()
                return@launch
            }

            val result = withContext(Dispatchers.IO) {
                // The reason text is fixed for cancellations made from this screen.
                paymentRepository.cancelOrder(
                    currentOrderId,
                    "Cancelled from tracking"
                )
            }

            // Dismissed before the result check, so both the success and the failure branch leave
            // no dialog behind.
            progressDialog.dismiss()

            if (result is PaymentResult.Success) {
                Toast.makeText(
                    this@OrderTrackingActivity,
                    "Order cancelled successfully",
                    Toast.LENGTH_SHORT
                ).show()

                // On success the screen closes instead of reloading to show the cancelled state.
                finish()
            } else {
                Toast.makeText(
                    this@OrderTrackingActivity,
                    "Failed to cancel order",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun openOrderDetails() {
        val currentOrderId = orderId ?: return

        val intent = Intent(this, OrderDetailActivity::class.java)
        // The detail screen is given the key "ORDER_ID", which differs from the "order_id" key
        // this screen reads.
        intent.putExtra("ORDER_ID", currentOrderId)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    private fun setupFooterNavigation() {
        // Without the included footer layout, no navigation is wired up.
        val footer = findViewById<View>(R.id.inc_footer) ?: return

        // Edge-to-edge padding helper
        val bottomFooter = footer.findViewById<View>(R.id.bottom_footer)
        // Only applied when the inner bottom_footer view exists.
        bottomFooter?.let { FooterHelper.applyWindowInsets(it) }

        val llHome       = footer.findViewById<View>(R.id.ll_home)
        val llCategories = footer.findViewById<View>(R.id.ll_categories)
        val llOrders     = footer.findViewById<View>(R.id.ll_orders)
        val llAccount    = footer.findViewById<View>(R.id.ll_account)
        val ivAccount    = footer.findViewById<ImageView>(R.id.iv_account)
        val cvProducts   = footer.findViewById<View>(R.id.cv_products)

        val openAccount: () -> Unit = {
            startActivity(Intent(this, AccountActivity::class.java))
            overridePendingTransition(0, 0)
        }

        llHome?.setOnClickListener {
            val i = Intent(this, MainActivity::class.java)
            // CLEAR_TOP returns to an existing MainActivity in the task and finishes the
            // activities above it, instead of stacking a new copy.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(i)
            overridePendingTransition(0, 0)
        }

        llCategories?.setOnClickListener {
            startActivity(Intent(this, AllCategoriesActivity::class.java))
            overridePendingTransition(0, 0)
        }

        llOrders?.setOnClickListener {
            startActivity(Intent(this, MyOrdersActivity::class.java))
            overridePendingTransition(0, 0)
        }

        llAccount?.setOnClickListener { openAccount() }
        ivAccount?.setOnClickListener { openAccount() }

        cvProducts?.setOnClickListener {
            startActivity(Intent(this, ProductsActivity::class.java))
            overridePendingTransition(0, 0)
        }
    }

    override fun onResume() {
        super.onResume()

        // Start auto-refresh when activity is visible
        Log.d("OrderTracking", "Activity resumed - Starting auto-refresh every ${autoRefreshInterval/1000}s")
        // Removing the callback first means that repeated resumes never queue two copies of the
        // runnable. The first refresh comes 30 seconds after resuming, not immediately.
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable) // Clear any existing callbacks
        autoRefreshHandler.postDelayed(autoRefreshRunnable, autoRefreshInterval)
    }

    override fun onPause() {
        // Stop auto-refresh when activity is not visible
        Log.d("OrderTracking", "Activity paused - Stopping auto-refresh")
        // Stops the cycle while the screen is not in the foreground; a fetch that has already been
        // launched still completes.
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable)
        super.onPause()
    }

    override fun onDestroy() {
        // Clean up to prevent memory leaks
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable)
        super.onDestroy()
    }
}
