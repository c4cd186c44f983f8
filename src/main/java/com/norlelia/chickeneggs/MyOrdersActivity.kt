/*
 * Shows a paged list of orders fetched through the app's payment repository, with status filter
 * chips, pull-to-refresh and loading of further pages as the user scrolls near the end. loadOrders
 * is the single path to the server; loadNextPage, filterOrders and refreshOrders only adjust the
 * shared paging state (orders, currentPage, hasMore, isLoading, loadJob) before calling it.
 * onCreate wires the views and starts page 1, and onResume asks for page 1 again each time the
 * screen returns. Tapping a row, its tracking action or its payment retry opens another activity
 * with the order's id in the extras, and the footer moves between the app's main screens.
 */
package com.norlelia.chickeneggs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.norlelia.chickeneggs.data.api.Order
import com.norlelia.chickeneggs.data.api.OrderStatus
import com.norlelia.chickeneggs.data.repository.PaymentResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyOrdersActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyState: View
    private lateinit var chipGroup: ChipGroup
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var adapter: OrdersAdapter

    /**
     * Holds every page loaded so far for the current filter. It is cleared only when a page 1
     * response arrives, so the old rows stay on screen until the new ones replace them.
     */
    private val orders = mutableListOf<Order>()
    /**
     * Null means no filter. Otherwise the enum's name is sent as the status query, for example
     * CONFIRMED.
     */
    private var currentFilter: OrderStatus? = null
    /**
     * Set from the page number in the server's reply, not from the page that was requested, so the
     * next request is always that value plus one.
     */
    private var currentPage = 1
    private var hasMore = true
    private var isLoading = false
    /**
     * Only the most recent orders load is kept here so filterOrders can cancel it. The coroutine
     * started by cancelOrder is not stored.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_orders)

        setupViews()
        setupRecyclerView()
        setupFilterChips()
        setupFooterNavigation()
        loadOrders()
    }

    override fun onResume() {
        super.onResume()
        // Returning from detail, tracking or checkout reloads page 1, so changes made on those
        // screens appear in the list.
        refreshOrders()
    }

    private fun setupViews() {
        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener {
            finish()
            overridePendingTransition(0, 0)
        }

        recyclerView = findViewById(R.id.rv_orders)
        progressBar = findViewById(R.id.progress_bar) ?: ProgressBar(this).apply { visibility = View.GONE }
        emptyState = findViewById(R.id.empty_state) ?: View(this)
        chipGroup = findViewById(R.id.chip_group_filter) ?: ChipGroup(this)
        swipeRefresh = findViewById(R.id.swipe_refresh)

        // Setup SwipeRefreshLayout
        swipeRefresh.setColorSchemeColors(
            getColor(R.color.primary_color),
            getColor(R.color.status_confirmed),
            getColor(R.color.status_preparing)
        )
        // The spinner is cleared at the end of loadOrders. If a load is already running, this
        // refresh is dropped and that load's completion hides the spinner.
        swipeRefresh.setOnRefreshListener {
            refreshOrders()
        }

        findViewById<MaterialButton>(R.id.btn_shop_now)?.setOnClickListener {
            // Go to products
            val intent = Intent(this, ProductsActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
    }

    private fun setupRecyclerView() {
        // The three callbacks receive the tapped Order and route it to details, tracking or
        // checkout.
        adapter = OrdersAdapter(
            onOrderClick = { order ->
                openOrderDetails(order.orderId)
            },
            onTrackClick = { order ->
                openOrderTracking(order)
            },
            onRetryPaymentClick = { order ->
                retryPayment(order)
            }
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Pagination on scroll
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                val totalItemCount = layoutManager.itemCount

                // Loads more when the last visible row is within two of the end. For example, with
                // 20 items and row 18 visible, 20 <= 20 is true, so page currentPage + 1 is
                // requested if hasMore is set and nothing is loading.
                if (totalItemCount <= lastVisibleItem + 2 && hasMore && !isLoading) {
                    loadNextPage()
                }
            }
        })
    }

    private fun setupFilterChips() {
        findViewById<Chip>(R.id.chip_all)?.setOnClickListener {
            filterOrders(null)
        }
        findViewById<Chip>(R.id.chip_confirmed)?.setOnClickListener {
            filterOrders(OrderStatus.CONFIRMED)
        }
        findViewById<Chip>(R.id.chip_preparing)?.setOnClickListener {
            filterOrders(OrderStatus.PREPARING)
        }
        findViewById<Chip>(R.id.chip_delivered)?.setOnClickListener {
            filterOrders(OrderStatus.DELIVERED)
        }
        findViewById<Chip>(R.id.chip_cancelled)?.setOnClickListener {
            filterOrders(OrderStatus.CANCELLED)
        }
    }

    private fun loadOrders(page: Int = 1) {
        // Only one request runs at a time. A refresh or scroll that arrives while a load is in
        // flight is dropped, not queued (a filter change cancels it first). onResume's refresh
        // right after onCreate's first load is usually dropped this way.
        if (isLoading) return

        // Without a NorleliaApp or a repository the method returns before isLoading is set, so no
        // spinner appears and later calls can still try.
        val application = application as? NorleliaApp ?: return
        val paymentRepository = application.paymentRepository ?: return

        isLoading = true
        // The centre progress bar is shown only for a first page and only when the pull-to-refresh
        // indicator is not already spinning. Later pages load without a visible indicator.
        if (page == 1 && !swipeRefresh.isRefreshing) {
            progressBar.visibility = View.VISIBLE
        }

        // lifecycleScope cancels the coroutine when the activity is destroyed. The network call
        // runs on Dispatchers.IO, and everything after withContext runs back on the main thread,
        // where views may be touched.
        loadJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                paymentRepository.getOrdersList(
                    status = currentFilter?.name,
                    page = page,
                    limit = 20
                )
            }

            when (result) {
                is PaymentResult.Success -> {
                    val data = result.data

                    // A page 1 reply replaces the list, and any later page is appended to it.
                    if (page == 1) {
                        orders.clear()
                    }

                    orders.addAll(data.items)
                    // toList hands the adapter a fresh list instance each time rather than the
                    // same mutated one.
                    adapter.submitList(orders.toList())

                    currentPage = data.page
                    hasMore = data.hasMore

                    val title = findViewById<TextView>(R.id.tv_title)
                    // The count is the server's total, not the number of rows loaded. For example,
                    // 45 matching orders with 20 loaded still shows "My Orders (45)".
                    title?.text = "My Orders (${data.total})"

                    // The empty state depends on the accumulated list, so an empty later page does
                    // not hide rows that are already shown.
                    if (orders.isEmpty()) {
                        emptyState.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        emptyState.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }
                is PaymentResult.Error -> {
                    // On failure the list, paging state and hasMore keep their previous values, so
                    // scrolling or refreshing can try again.
                    Toast.makeText(
                        this@MyOrdersActivity,
                        "Failed to load orders: ${result.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                is PaymentResult.NetworkError -> {
                    Toast.makeText(
                        this@MyOrdersActivity,
                        "Network error. Please check your connection.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // This cleanup runs after every result branch. When filterOrders cancels the job, the
            // cancellation exception from withContext skips these lines, which is why filterOrders
            // resets isLoading itself.
            progressBar.visibility = View.GONE
            swipeRefresh.isRefreshing = false
            isLoading = false
        }
    }

    private fun loadNextPage() {
        if (hasMore && !isLoading) {
            // This repeats the guard from the scroll listener, so calls from elsewhere cannot skip
            // a page or overlap a running load.
            loadOrders(currentPage + 1)
        }
    }

    private fun filterOrders(status: OrderStatus?) {
        currentFilter = status
        // A load still in flight belongs to the old filter: it is cancelled, not left to drop this one.
        loadJob?.cancel()
        isLoading = false
        currentPage = 1
        hasMore = true
        loadOrders( 1)
    }
    /**
     * Paging is reset before loading, but an in-flight load is not cancelled here. The displayed
     * rows change only when a page 1 reply arrives.
     */
    private fun refreshOrders() {
        currentPage = 1
        hasMore = true
        loadOrders( page = 1)
    }

    private fun openOrderDetails(orderId: String) {
        android.util.Log.e("MyOrdersActivity", "================================")
        android.util.Log.e("MyOrdersActivity", "Opening order details")
        android.util.Log.e("MyOrdersActivity", "Order ID: $orderId")
        android.util.Log.e("MyOrdersActivity", "================================")
        val intent = Intent(this, OrderDetailActivity::class.java).apply {
            // The extra key here is "ORDER_ID", while the tracking screen receives "order_id".
            // Each key must match what the receiving activity reads.
            putExtra("ORDER_ID", orderId)
        }
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    private fun openOrderTracking(order: Order) {
        val intent = Intent(this, OrderTrackingActivity::class.java).apply {
            putExtra("order_id", order.orderId)
            // The status is passed as the enum's name string, for example DELIVERED.
            putExtra("order_status", order.status.name)
        }
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    private fun showCancelDialog(order: Order) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_cancel_order, null)
        val editReason = dialogView.findViewById<TextInputEditText>(R.id.edit_reason)

        AlertDialog.Builder(this)
            .setTitle("Cancel Order?")
            .setMessage("Order #${order.orderId.take(8)}\n\nAre you sure you want to cancel this order?")
            .setView(dialogView)
            .setPositiveButton("Yes, Cancel Order") { _, _ ->
                val reason = editReason?.text?.toString()?.takeIf { it.isNotBlank() }
                // A blank or missing reason is sent as null rather than as an empty string.
                cancelOrder(order.orderId, reason)
            }
            .setNegativeButton("Keep Order", null)
            .show()
    }

    private fun cancelOrder(orderId: String, reason: String?) {
        val application = application as? NorleliaApp ?: return
        val paymentRepository = application.paymentRepository ?: return

        progressBar.visibility = View.VISIBLE

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                paymentRepository.cancelOrder(orderId, reason)
            }

            when (result) {
                is PaymentResult.Success -> {
                    Toast.makeText(
                        this@MyOrdersActivity,
                        "Order cancelled successfully",
                        Toast.LENGTH_SHORT
                    ).show()
                    // After a successful cancel, page 1 is reloaded so the order's new status
                    // shows and paging starts over.
                    refreshOrders()
                }
                is PaymentResult.Error -> {
                    Toast.makeText(
                        this@MyOrdersActivity,
                        "Failed to cancel order",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                is PaymentResult.NetworkError -> {
                    Toast.makeText(
                        this@MyOrdersActivity,
                        "Network error",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            progressBar.visibility = View.GONE
        }
    }

    private fun retryPayment(order: Order) {
        // Navigate to checkout to retry payment
        val intent = Intent(this, CheckoutActivity::class.java).apply {
            putExtra("RETRY_ORDER_ID", order.orderId)
            putExtra("RETRY_AMOUNT", order.totalAmount)
            // The gateway order id is added only when the order has one. Otherwise only the order
            // id and amount reach checkout.
            order.razorpayOrderId?.let {
                putExtra("RETRY_RAZORPAY_ORDER_ID", it)
            }
        }
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    private fun setupFooterNavigation() {
        // If the layout has no included footer, no footer navigation is wired.
        val footer = findViewById<View>(R.id.inc_footer) ?: return
        val bottomFooter = footer.findViewById<View>(R.id.bottom_footer)
        bottomFooter?.let {
            FooterHelper.applyWindowInsets(it)
        }

        val llHome = footer.findViewById<View>(R.id.ll_home)
        val llCategories = footer.findViewById<View>(R.id.ll_categories)
        val llOrders = footer.findViewById<View>(R.id.ll_orders)
        // The account row is searched for in the whole activity first and in the footer second.
        // The icon and label also get the same handler, so a tap on any of the three opens the
        // account screen.
        val llAccount = (findViewById<View>(R.id.ll_account) ?: footer.findViewById(R.id.ll_account))
        val ivAccount = footer.findViewById<ImageView>(R.id.iv_account)
        val tvAccount = footer.findViewById<TextView>(R.id.tv_account)
        val cvProducts = footer.findViewById<View>(R.id.cv_products)
        val ivOrders = footer.findViewById<ImageView>(R.id.iv_orders)

        // Function to open account activity (define once to reuse)
        val openAccount = {
            startActivity(Intent(this, AccountActivity::class.java))
            overridePendingTransition(0, 0)
        }

        // Home
        llHome?.setOnClickListener {
            // FLAG_ACTIVITY_CLEAR_TOP makes an existing MainActivity come to the front and
            // finishes the screens stacked above it, including this one, instead of starting a
            // second MainActivity on top.
            startActivity(Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP })
            overridePendingTransition(0, 0)
        }

        // Categories
        llCategories?.setOnClickListener {
            val intent = Intent(this, AllCategoriesActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }

        // Orders (current screen)
        ivOrders?.isSelected = true
        // The orders tab is the current screen, so tapping it reloads page 1 instead of opening a
        // new activity.
        llOrders?.setOnClickListener {
            refreshOrders()
        }

        // Account - attach to all
        llAccount?.setOnClickListener { openAccount() }       // The row container
        ivAccount?.setOnClickListener { openAccount() }     // The icon/circle
        tvAccount?.setOnClickListener { openAccount() }          // The text

        // Products center button
        cvProducts?.setOnClickListener {
            val intent = Intent(this, ProductsActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }

    }
}
