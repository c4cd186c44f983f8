/*
 * Shows catalog categories as swipeable tabs, one product page per category, under a
 * delivery-location header and above a cart banner and footer menu. onCreate first wires the
 * location header and cart banner. It then hides the tabs and pager behind a progress bar while a
 * coroutine asks the application's catalog repository for categories with the "ACTIVE" filter. The
 * result decides between an empty-list message, an error toast or a filled pager. The cart banner
 * reads its count and total from CartManager at setup and again on every resume. The location name
 * comes from shared preferences at start and from the location picker's result afterwards.
 */
package com.norlelia.chickeneggs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.norlelia.chickeneggs.data.cart.CartManager
import com.norlelia.chickeneggs.data.repository.CatalogResult
import com.norlelia.chickeneggs.utils.toInitialCaps
import kotlinx.coroutines.launch

class ProductsActivity : AppCompatActivity() {

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires. Only an OK result reaches the header; a cancelled picker
     * leaves the shown location alone.
     */
    private val locationActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val locationName = result.data?.getStringExtra("location_name")
            val locationAddress = result.data?.getStringExtra("location_address")
            updateLocationInHeader(locationName, locationAddress)
        }
    }

    /**
     * Views of the included cart banner, cached by setupCartCard. They stay null when the layout
     * has no banner, and every later update tolerates that.
     */
    private var cartCardRoot: View? = null
    private var tvAddedItems: TextView? = null
    private var tvAmount: TextView? = null
    private var tvTopMsg: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_products)

        setupLocationClick()
        loadSavedLocation()
        setupCartCard()

        val tabLayout = findViewById<TabLayout>(R.id.tab_categories)
        val viewPager = findViewById<ViewPager2>(R.id.vp_products)
        val progressProducts = findViewById<ProgressBar?>(R.id.progress_products_activity)
        val tvEmptyCategories = findViewById<TextView?>(R.id.tv_empty_categories)

        // Loading state: only the progress bar is visible until the repository answers.
        progressProducts?.visibility = View.VISIBLE
        tvEmptyCategories?.visibility = View.GONE
        tabLayout.visibility = View.GONE
        viewPager.visibility = View.GONE

        // If the application is not a NorleliaApp, or has no repository, onCreate returns here, so
        // the footer clicks and active footer item further down are never set up.
        val repo = (application as? NorleliaApp)?.catalogRepository
        if (repo == null) {
            progressProducts?.visibility = View.GONE
            Toast.makeText(this, "Unable to load categories", Toast.LENGTH_SHORT).show()
            return
        }

        // The coroutine is tied to the activity lifecycle. onCreate goes on to the footer setup
        // without waiting for it.
        lifecycleScope.launch {
            when (val result = repo.listCategories("ACTIVE")) {
                is CatalogResult.Success -> {
                    val categories = result.data
                    progressProducts?.visibility = View.GONE

                    // Check if categories list is empty
                    if (categories.isEmpty()) {
                        // Show "No categories available" message
                        tvEmptyCategories?.visibility = View.VISIBLE
                        tvEmptyCategories?.text = "No categories available"
                    } else {
                        // Show tabs and view pager when categories exist
                        tabLayout.visibility = View.VISIBLE
                        viewPager.visibility = View.VISIBLE

                        // The pager and the tab titles index the same list, so tab i always names
                        // page i.
                        viewPager.adapter = ProductsPagerAdapter(this@ProductsActivity, categories)

                        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                            tab.text = categories[position].name.toInitialCaps()
                        }.attach()

                        // Posted so it runs after the mediator has built the tab views. For each
                        // tab, the first TextView found depth-first is made bold.
                        tabLayout.post {
                            for (i in 0 until tabLayout.tabCount) {
                                val tab = tabLayout.getTabAt(i)
                                val tabView = tab?.view
                                val textView = findTextViewInView(tabView)
                                textView?.setTypeface(null, Typeface.BOLD)
                            }
                        }

                        // A category id extra takes priority over a category name extra. A value
                        // that matches nothing makes indexOfFirst return -1, which coerceAtLeast
                        // turns into 0, so an unknown id opens the first tab.
                        val categoryId = intent.getStringExtra("category_id")
                        val selectedCategoryName = intent.getStringExtra("selected_category")
                        val indexToSelect = when {
                            categoryId != null -> categories.indexOfFirst { it.id == categoryId }.coerceAtLeast(0)
                            selectedCategoryName != null -> categories.indexOfFirst { it.name == selectedCategoryName }.coerceAtLeast(0)
                            else -> 0
                        }
                        // Posted so the jump happens after the adapter is attached. Passing false
                        // switches pages without the scroll animation.
                        viewPager.post {
                            viewPager.setCurrentItem(indexToSelect, false)
                        }
                    }
                }
                is CatalogResult.Error -> {
                    // Both failure branches only hide the progress bar, so the tabs, pager and
                    // empty message all stay hidden behind the toast.
                    progressProducts?.visibility = View.GONE
                    Toast.makeText(this@ProductsActivity, result.message, Toast.LENGTH_SHORT).show()
                }
                is CatalogResult.NetworkError -> {
                    progressProducts?.visibility = View.GONE
                    Toast.makeText(this@ProductsActivity, "Could not load categories", Toast.LENGTH_SHORT).show()
                }
            }
        }

        setupFooterClicks()
        setActiveFooterItem()
    }

    /**
     * Each footer item opens its screen with no transition animation. Only home finishes this
     * activity, and CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity in the task
     * instead of stacking a new one.
     */
    private fun setupFooterClicks() {
        findViewById<View>(R.id.ll_home)?.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }

        findViewById<View>(R.id.ll_categories)?.setOnClickListener {
            startActivity(Intent(this, AllCategoriesActivity::class.java))
            overridePendingTransition(0, 0)
        }

        findViewById<View>(R.id.ll_account)?.setOnClickListener {
            startActivity(Intent(this, AccountActivity::class.java))
            overridePendingTransition(0, 0)
        }

        findViewById<View>(R.id.ll_orders)?.setOnClickListener {
            startActivity(Intent(this, MyOrdersActivity::class.java))
            overridePendingTransition(0, 0)
        }
    }

    /** Show PRODUCTS as the active footer item for the Products screen */
    private fun setActiveFooterItem() {
        // The footer is looked up inside its include. If either view is missing, neither the
        // insets nor the highlight is applied.
        val bottomFooter = findViewById<View>(R.id.inc_footer)?.findViewById<View>(R.id.bottom_footer)
        bottomFooter?.let {
            FooterHelper.applyWindowInsets(it)
            FooterHelper.setActiveMenuItem(it, FooterHelper.ActiveMenuItem.PRODUCTS)
        }
    }

    private fun setupLocationClick() {
        val topBarLayout = findViewById<View>(R.id.ll_location_top)

        topBarLayout?.setOnClickListener {
            val intent = Intent(this, AccessLocationActivity::class.java)
            // Launched through the result launcher so the chosen location comes back to its
            // callback.
            locationActivityLauncher.launch(intent)
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Without a saved name, the header keeps its layout text; a saved address on its own triggers
     * nothing.
     */
    private fun loadSavedLocation() {
        val sharedPref = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val savedLocationName = sharedPref.getString("location_name", null)
        val savedLocationAddress = sharedPref.getString("location_address", null)

        if (savedLocationName != null) {
            updateLocationInHeader(savedLocationName, savedLocationAddress)
        }
    }

    /**
     * Names longer than 50 characters are cut to 47 plus "...", so they show exactly 50; a
     * 60-character name shows characters 0 to 46 and then the dots. A null name leaves the header
     * unchanged, and locationAddress is not read here.
     */
    private fun updateLocationInHeader(locationName: String?, locationAddress: String?) {
        val tvLocationName = findViewById<TextView?>(R.id.tv_location_name)

        locationName?.let {
            val displayName = if (it.length > 50) {
                it.substring(0, 47) + "..."
            } else {
                it
            }
            tvLocationName?.text = displayName
        }
    }

    /**
     * The cart is read again on each resume, so changes made on the cart screen show up when the
     * user comes back.
     */
    override fun onResume() {
        super.onResume()
        updateCartCardDisplay()
    }

    /** Refreshes the cart banner. */
    fun refreshCartDisplay() {
        // Does the same work as onResume, for callers that change the cart while this screen stays
        // visible.
        updateCartCardDisplay()
    }

    /**
     * Setup cart card functionality using include layout
     */
    private fun setupCartCard() {
        cartCardRoot = findViewById(R.id.inc_cart_card)
        // Without the include, the cached views stay null and updateCartCard does nothing.
        if (cartCardRoot == null) return
        tvAddedItems = cartCardRoot?.findViewById(R.id.tvAddedItems)
        tvAmount = cartCardRoot?.findViewById(R.id.tvAmount)
        tvTopMsg = cartCardRoot?.findViewById(R.id.tvTopMsg)
        val contentLayer = cartCardRoot?.findViewById<View?>(R.id.contentLayer)
        // Hidden until updateCartCardDisplay finds at least one item.
        cartCardRoot?.visibility = View.GONE
        updateCartCardDisplay()
        // Both the content layer and the root open the cart, so a tap anywhere on the banner
        // navigates.
        contentLayer?.setOnClickListener { navigateToCart() }
        cartCardRoot?.setOnClickListener { navigateToCart() }
    }

    private fun updateCartCardDisplay() {
        val cartCount = CartManager.getCartCount(this)
        val cartTotal = CartManager.getCartTotal(this)
        updateCartCard(cartCount, cartTotal)
    }

    private fun navigateToCart() {
        val intent = Intent(this, CartActivity::class.java)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * Searches depth-first in child order and returns the first TextView found, or the view itself
     * if it is one. Returns null for a null view or a subtree with no TextView.
     */
    internal fun findTextViewInView(view: View?): TextView? {
        if (view == null) return null
        if (view is TextView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                val result = findTextViewInView(child)
                if (result != null) return result
            }
        }
        return null
    }

    /**
     * The banner shows only for a count above zero, and "Item" is used only when the count is
     * exactly 1. The total is truncated by toInt, so 249.99 shows as "₹ 249".
     */
    private fun updateCartCard(cartCount: Int, cartTotal: Double) {
        val root = cartCardRoot ?: return
        if (cartCount > 0) {
            root.visibility = View.VISIBLE
            val itemText = if (cartCount == 1) "Item" else "Items"
            tvAddedItems?.text = "Added $cartCount $itemText"
            tvAmount?.text = "\u20b9 ${cartTotal.toInt()}"
            tvTopMsg?.visibility = View.VISIBLE
        } else {
            root.visibility = View.GONE
        }
    }
}
