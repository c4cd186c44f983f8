/*
 * Shows one product and lets the user choose a variant and a quantity, then add that choice to the
 * cart. onCreate reads the product fields from the launching intent, binds views and listeners,
 * fills in the name, description and image, and fetches variants from the app's catalog repository
 * on the IO dispatcher. Each fetched variant becomes a checkable chip whose view id is its id's
 * hash code, and the chip group listener uses that link to map a checked chip back to its variant.
 * selectedVariant and quantity are shared state: the price display and addToCart read them, and
 * addToCart resets quantity to 1 afterwards.
 */
package com.norlelia.chickeneggs

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.norlelia.chickeneggs.data.api.ProductVariant
import com.norlelia.chickeneggs.data.cart.CartItem
import com.norlelia.chickeneggs.data.cart.CartManager
import com.norlelia.chickeneggs.data.repository.CatalogResult
import com.norlelia.chickeneggs.utils.toInitialCaps

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProductDetailActivity : AppCompatActivity() {

    private lateinit var ivProductImage: ImageView
    private lateinit var tvProductName: TextView
    private lateinit var tvProductDescription: TextView
    private lateinit var tvPrice: TextView
    private lateinit var tvMrp: TextView
    private lateinit var tvDiscount: TextView
    private lateinit var chipGroupVariants: ChipGroup
    private lateinit var btnAddToCart: MaterialButton
    private lateinit var tvQuantity: TextView
    private lateinit var btnMinus: ImageButton
    private lateinit var btnPlus: ImageButton
    private lateinit var progressBar: ProgressBar
    private lateinit var llContent: LinearLayout
    private lateinit var tvError: TextView

    private var productId: String? = null
    private var productName: String? = null
    private var productDescription: String? = null
    /**
     * Filled from a comma-separated intent extra; only the first entry is ever used, for both the
     * header image and the cart item.
     */
    private var productImages: List<String> = emptyList()

    private var variants: List<ProductVariant> = emptyList()
    /**
     * Stays null until displayVariants picks the first variant, so addToCart has to check it.
     */
    private var selectedVariant: ProductVariant? = null
    /**
     * Starts at 1, and the minus button never takes it below 1.
     */
    private var quantity: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_detail)

        // Get product data from intent
        productId = intent.getStringExtra("product_id")
        productName = intent.getStringExtra("product_name")
        productDescription = intent.getStringExtra("product_description")
        val imagesString = intent.getStringExtra("product_images")
        // For example, "a.jpg, b.jpg" gives ["a.jpg", "b.jpg"] after trimming. A missing or blank
        // extra gives an empty list, so getImageUrl receives null and falls back to the default
        // image.
        productImages = if (!imagesString.isNullOrBlank()) {
            imagesString.split(",").map { it.trim() }
        } else {
            emptyList()
        }

        // Only productId is required, because name and description have fallbacks later. Returning
        // before initViews means no lateinit view is touched on this path.
        if (productId == null) {
            Toast.makeText(this, "Product not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // initViews must run first, because the other three calls read the lateinit view fields it
        // assigns.
        initViews()
        setupClickListeners()
        loadProductData()
        loadVariants()
    }

    private fun initViews() {
        ivProductImage = findViewById(R.id.iv_product_image)
        tvProductName = findViewById(R.id.tv_product_name)
        tvProductDescription = findViewById(R.id.tv_product_description)
        tvPrice = findViewById(R.id.tv_price)
        tvMrp = findViewById(R.id.tv_mrp)
        tvDiscount = findViewById(R.id.tv_discount)
        chipGroupVariants = findViewById(R.id.chip_group_variants)
        btnAddToCart = findViewById(R.id.btn_add_to_cart)
        tvQuantity = findViewById(R.id.tv_quantity)
        btnMinus = findViewById(R.id.btn_minus)
        btnPlus = findViewById(R.id.btn_plus)
        progressBar = findViewById(R.id.progress_variants)
        llContent = findViewById(R.id.ll_content)
        tvError = findViewById(R.id.tv_error)
    }

    private fun setupClickListeners() {
        // Back button
        findViewById<ImageButton>(R.id.btn_back)?.setOnClickListener {
            finish()
        }

        // Quantity selector
        btnMinus.setOnClickListener {
            if (quantity > 1) {
                quantity--
                updateQuantityDisplay()
            }
        }

        btnPlus.setOnClickListener {
            quantity++
            updateQuantityDisplay()
        }

        // Add to cart
        btnAddToCart.setOnClickListener {
            addToCart()
        }

        // Variant selection
        chipGroupVariants.setOnCheckedStateChangeListener { group, checkedIds ->
            val checkedId = checkedIds.firstOrNull() ?: return@setOnCheckedStateChangeListener
            // Find variant by matching the hashCode back to the variant
            val selectedVariant = variants.find { it.id.hashCode() == checkedId }
            // A checked id that matches no variant leaves the current selection and price as they
            // were.
            if (selectedVariant != null) {
                this.selectedVariant = selectedVariant
                updatePriceDisplay(selectedVariant)
            }
        }
    }

    private fun loadProductData() {
        // Falls back to "Product" when the intent had no name.
        tvProductName.text = toInitialCaps(productName ?: "Product")
        tvProductDescription.text = productDescription ?: ""
        // The description is hidden when it is null or blank, so no empty gap is left.
        tvProductDescription.visibility = if (!productDescription.isNullOrBlank()) View.VISIBLE else View.GONE

        // Load image
        val imageUrl = getImageUrl(productImages.firstOrNull())
        // Coil loads asynchronously; the same placeholder drawable shows while loading and if the
        // request fails.
        ivProductImage.let { imageView ->
            val imageLoader = Coil.imageLoader(imageView.context)
            val request = ImageRequest.Builder(imageView.context)
                .data(imageUrl)
                .target(imageView)
                .crossfade(true)
                .placeholder(R.drawable.ic_placeholder_food)
                .error(R.drawable.ic_placeholder_food)
                .build()
            imageLoader.enqueue(request)
        }
    }

    private fun loadVariants() {
        // The safe cast gives null if the application is some other class, and that case is
        // handled like a missing repository.
        val app = application as? NorleliaApp
        val catalogRepository = app?.catalogRepository

        if (catalogRepository == null) {
            showError("Unable to load product variants")
            return
        }

        // The spinner shows while content and any earlier error stay hidden until the result
        // arrives.
        progressBar.visibility = View.VISIBLE
        llContent.visibility = View.GONE
        tvError.visibility = View.GONE

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // onCreate finishes earlier when productId is null, so the non-null assertion
                // holds here.
                catalogRepository.getVariants(productId!!)
            }

            withContext(Dispatchers.Main) {
                // The spinner is hidden before branching, so every outcome below clears it.
                progressBar.visibility = View.GONE

                when (result) {
                    is CatalogResult.Success -> {
                        variants = result.data
                        // A successful but empty list is shown as an error, and the content stays
                        // hidden.
                        if (variants.isEmpty()) {
                            showError("No variants available for this product")
                        } else {
                            llContent.visibility = View.VISIBLE
                            displayVariants(variants)
                        }
                    }
                    is CatalogResult.Error -> {
                        showError("Failed to load variants: ${result.message}")
                    }
                    is CatalogResult.NetworkError -> {
                        showError("Network error. Please check your connection.")
                    }
                }
            }
        }
    }

    private fun displayVariants(variants: List<ProductVariant>) {
        // Old chips are cleared so that another call does not duplicate them.
        chipGroupVariants.removeAllViews()

        variants.forEachIndexed { index, variant ->
            val chip = Chip(this).apply {
                id = variant.id.hashCode() // Use hashCode as temporary ID
                text = formatVariantLabelForPill(variant)
                isCheckable = true
                // Only the first chip starts checked.
                isChecked = index == 0

                chipBackgroundColor = getColorStateList(R.color.chip_background_selector)
                setTextColor(getColorStateList(R.color.variant_chip_text_selector))
                chipStrokeWidth = 4f
                chipStrokeColor = getColorStateList(R.color.variant_chip_stroke_selector)
                
                // Force height to 48dp
                minHeight = (48 * resources.displayMetrics.density).toInt()
                // Gives 20dp of horizontal padding in pixels; at density 2.0 that is 40 px on each
                // side.
                setPadding((20 * resources.displayMetrics.density).toInt(), 0, (20 * resources.displayMetrics.density).toInt(), 0)
            }
            chipGroupVariants.addView(chip)

            // Select first variant by default
            if (index == 0) {
                // The first variant is selected and priced directly, without waiting for the chip
                // group listener.
                selectedVariant = variant
                updatePriceDisplay(variant)
            }
        }
    }

    private fun formatVariantLabelForPill(variant: ProductVariant): String {
        // For example, netWeight 500.0 with unit "g" gives "500 g", and 1.5 "kg" gives "1.5 kg". A
        // zero or negative weight, or a blank unit, falls back to the variant name.
        return if (variant.netWeight > 0 && variant.unit.isNotBlank()) {
            val weight = if (variant.netWeight.toInt().toDouble() == variant.netWeight) {
                variant.netWeight.toInt()
            } else {
                variant.netWeight
            }
            "$weight ${variant.unit}"
        } else {
            toInitialCaps(variant.name)
        }
    }

    /**
     * Unlike the pill label, this keeps the raw weight, for example "500.0 g", and appends the
     * sale price. It is used for the cart item's label.
     */
    private fun formatVariantLabel(variant: ProductVariant): String {
        val weight = if (variant.unit.isNotBlank()) {
            "${variant.netWeight} ${variant.unit}"
        } else {
            toInitialCaps(variant.name)
        }
        return "$weight - ₹${variant.salePrice}"
    }

    private fun updatePriceDisplay(variant: ProductVariant) {
        // toInt truncates both prices to whole rupees for display.
        tvPrice.text = "₹${variant.salePrice.toInt()}"
        tvMrp.text = "₹${variant.mrp.toInt()}"
        // OR-ing the flag keeps the strike-through on repeat calls without affecting other paint
        // flags.
        tvMrp.paintFlags = tvMrp.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG

        // Calculate discount
        val discount = if (variant.mrp > 0) {
            (((variant.mrp - variant.salePrice) / variant.mrp) * 100).toInt()
        } else {
            // Guards the division when mrp is zero or less, which means no discount badge is
            // shown.
            0
        }

        // For example, mrp 60 and sale price 45 give (15 / 60) * 100 = 25, shown as "25% OFF".
        // Values truncate, so a 0.9% discount becomes 0 and hides the badge.
        if (discount > 0) {
            tvDiscount.text = "$discount% OFF"
            tvDiscount.visibility = View.VISIBLE
            tvMrp.visibility = View.VISIBLE
        } else {
            tvDiscount.visibility = View.GONE
            // MRP stays visible in both branches; only the badge depends on the discount.
            tvMrp.visibility = View.VISIBLE
        }
    }

    private fun updateQuantityDisplay() {
        tvQuantity.text = quantity.toString()
    }

    private fun addToCart() {
        // This is hit when variants failed to load or are still loading.
        if (selectedVariant == null) {
            Toast.makeText(this, "Please select a variant", Toast.LENGTH_SHORT).show()
            return
        }

        // The arguments are positional, so their order must match CartItem's constructor. The
        // variant id fills the first two slots, and the sixth argument repeats
        // formatVariantLabel's weight text without the price.
        val cartItem = CartItem(
            selectedVariant!!.id,
            selectedVariant!!.id,
            productId!!,
            productName ?: "Product",
            formatVariantLabel(selectedVariant!!),
            if (selectedVariant!!.unit.isNotBlank()) {
                "${selectedVariant!!.netWeight} ${selectedVariant!!.unit}"
            } else {
                toInitialCaps(selectedVariant!!.name)
            },
            selectedVariant!!.salePrice,
            selectedVariant!!.mrp,
            quantity,
            getImageUrl(productImages.firstOrNull())
        )

        CartManager.addToCart(this, cartItem)
        // Uses quantity before it is reset below, so the toast shows the count that was added.
        Toast.makeText(this, "Added ${quantity}x ${toInitialCaps(productName ?: "Product")} to cart", Toast.LENGTH_SHORT).show()

        // Reset quantity after adding to cart
        quantity = 1
        // The display is refreshed so the reset to 1 is visible.
        updateQuantityDisplay()
    }

    /**
     * Does not touch the progress bar; loadVariants hides it before calling here, and the
     * missing-repository path never shows it.
     */
    private fun showError(message: String) {
        tvError.text = message
        tvError.visibility = View.VISIBLE
        llContent.visibility = View.GONE
    }

    private fun getImageUrl(fileId: String?): String {
        // The literal string "null" counts as missing too, like null or blank. Otherwise the file
        // id is inserted into the media serve path.
        return if (fileId.isNullOrBlank() || fileId == "null") {
            "https://images.unsplash.com/photo-1604908554105-088645debe26?auto=format&fit=crop&w=300&q=80"
        } else {
            "https://shop.example/api/media/$fileId/serve"
        }
    }
}
