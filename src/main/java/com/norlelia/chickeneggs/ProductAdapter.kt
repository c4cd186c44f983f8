/*
 * Binds product cards in a RecyclerView and runs the two purchase sheets that those cards open.
 * Each row pairs the ProductUI at a position in items with the CatalogProduct at the same position
 * in products, when one exists. That backend product decides four things: whether the image loads
 * from a URL, whether the card opens the variant sheet, whether a starting price is fetched, and
 * which sheet the button opens. loadStartingPrice fetches variants off the main thread, fills
 * variantsCache and startingPrices, then calls notifyItemChanged so onBindViewHolder redraws the
 * row from those caches. The variant sheet fetches variants on its own, builds one chip per
 * variant, and hands a CartItem to CartManager.
 */
package com.norlelia.chickeneggs

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.clear
import coil.load
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.norlelia.chickeneggs.data.api.CatalogProduct
import com.norlelia.chickeneggs.data.api.ProductVariant
import com.norlelia.chickeneggs.data.cart.CartItem
import com.norlelia.chickeneggs.data.cart.CartManager
import com.norlelia.chickeneggs.utils.toInitialCaps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope

/**
 * items and products must line up by position. When products is null, or shorter than items, the
 * rows without a match use their local ProductUI data and the local add-to-cart sheet.
 */
class ProductAdapter(
    private val items: List<ProductUI>,
    private val products: List<CatalogProduct>? = null, // optional full products list
    private val onAddToCartClick: ((CatalogProduct) -> Unit)? = null // callback for add-to-cart button
) : RecyclerView.Adapter<ProductAdapter.VH>() {

    // Cache for variants and starting prices
    private val variantsCache = mutableMapOf<String, List<ProductVariant>>()
    /**
     * Both maps are keyed by CatalogProduct.id and live as long as the adapter. Entries are added
     * and never removed. The Pair holds the salePrice and mrp of the cheapest variant.
     */
    private val startingPrices = mutableMapOf<String, Pair<Double, Double>>()

    /**
     * Looks up every child view once per inflated card, so binding a recycled holder again needs
     * no findViewById calls.
     */
    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val ivProduct: ImageView = v.findViewById(R.id.iv_product)
        val tvBrand: TextView = v.findViewById(R.id.tv_brand)
        val tvName: TextView = v.findViewById(R.id.tv_name)
        val tvPrice: TextView = v.findViewById(R.id.tv_price)
        val tvOldPrice: TextView = v.findViewById(R.id.tv_old_price)
        val tvWeight: TextView = v.findViewById(R.id.tv_weight)
        val tvVariantsSummary: TextView = v.findViewById(R.id.tv_variants_summary)
        val tvDiscount: TextView = v.findViewById(R.id.tv_discount)
        val ivDiscount: ImageView = v.findViewById(R.id.iv_discount)
        val btnAddToCart: TextView = v.findViewById(R.id.btn_add_to_cart)
    }

    /**
     * attachToRoot is false because RecyclerView adds the row itself. The parent is still passed
     * so the card's layout params are applied.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_product_card, parent, false)
        return VH(v)
    }

    /**
     * Every branch below sets the visibility of each price view, because a recycled holder keeps
     * whatever the previous product left showing.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val d = items[position]

        // set main image: try to load coil if backendProduct exists, otherwise local drawable
        val backendProduct = products?.getOrNull(position)
        // getOrNull gives null for rows past the end of products, so those rows take the
        // local-drawable path. A non-empty image list whose first entry is blank still reaches
        // getImageUrl and gets its fallback URL.
        if (backendProduct != null && !backendProduct.images.isNullOrEmpty()) {
            val imageUrl = getImageUrl(backendProduct.images?.firstOrNull())
            // The placeholder and error image are both the row's local drawable, so a slow or
            // failed download still shows this product's own picture.
            holder.ivProduct.load(imageUrl) {
                crossfade(true)
                placeholder(d.imageRes)
                error(d.imageRes)
            }
        } else {
            // A recycled row may still have another product's image loading into it.
            holder.ivProduct.clear()
            holder.ivProduct.setImageResource(d.imageRes)
        }

        holder.tvBrand.text = d.brand
        holder.tvName.text = toInitialCaps(d.name)

        // Display variants summary or cached starting price
        val cachedVariants = backendProduct?.let { variantsCache[it.id] }
        // Both lookups are null when the row has no backend product. loadStartingPrice writes both
        // maps in the same step, so once a product has loaded, the variants-summary branch is the
        // one taken.
        val cachedPrice = backendProduct?.let { startingPrices[it.id] }

        // The summary lists up to four weight and price lines in place of a single price, so the
        // price, struck-through MRP, discount and weight views are all hidden.
        if (cachedVariants != null && cachedVariants.isNotEmpty()) {
            // Show variants summary
            val ctx = holder.itemView.context
            holder.tvPrice.visibility = View.GONE
            holder.tvOldPrice.visibility = View.GONE
            holder.tvDiscount.visibility = View.GONE
            holder.ivDiscount.visibility = View.GONE
            holder.tvVariantsSummary.visibility = View.VISIBLE
            holder.tvVariantsSummary.text = formatVariantSummarySpannable(ctx, cachedVariants)
            holder.tvWeight.visibility = View.GONE
            holder.btnAddToCart.text = "Add to Cart"
        } else if (cachedPrice != null) {
            // Show cached starting price
            val (salePrice, mrp) = cachedPrice
            // toInt truncates the value, so a sale price of 239.99 shows as ₹239.
            holder.tvPrice.text = "₹${salePrice.toInt()}"
            holder.tvPrice.visibility = View.VISIBLE

            // The old price and the discount appear only when MRP exceeds the sale price. For
            // example, mrp 300 and salePrice 240 show ₹300 struck through and ₹60 OFF.
            if (mrp > salePrice) {
                holder.tvOldPrice.text = "₹${mrp.toInt()}"
                holder.tvOldPrice.paintFlags = holder.tvOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                holder.tvOldPrice.visibility = View.VISIBLE

                // The difference is truncated after subtracting, so mrp 300.0 and salePrice 240.5
                // give 59.5, which shows as ₹59 OFF.
                val discountAmount = (mrp - salePrice).toInt()
                holder.tvDiscount.text = "₹$discountAmount OFF"
                holder.tvDiscount.visibility = View.VISIBLE
                holder.ivDiscount.visibility = View.VISIBLE
            } else {
                holder.tvOldPrice.visibility = View.GONE
                holder.tvDiscount.visibility = View.GONE
                holder.ivDiscount.visibility = View.GONE
            }

            holder.tvVariantsSummary.visibility = View.GONE
            holder.tvWeight.visibility = View.VISIBLE
            holder.tvWeight.text = "Tap Add to Cart for options"
            holder.btnAddToCart.text = "Add to Cart"
        } else {
            // No cache yet - show loading state; a row with no backend product to load keeps its own price
            holder.tvPrice.text = if (backendProduct == null) d.price else "—"
            holder.tvPrice.visibility = View.VISIBLE
            holder.tvOldPrice.visibility = View.GONE
            holder.tvDiscount.visibility = View.GONE
            holder.ivDiscount.visibility = View.GONE
            holder.tvVariantsSummary.visibility = View.GONE
            holder.tvWeight.visibility = View.VISIBLE
            holder.tvWeight.text = "Tap Add to Cart for options"
            holder.btnAddToCart.text = "Add to Cart"
        }

        // Click on card shows variant selector
        holder.itemView.setOnClickListener {
            // For rows without a backend product the whole-card click does nothing; only the Add
            // to Cart button has a local fallback.
            backendProduct?.let { product ->
                showVariantBottomSheet(holder.itemView.context, product)
            }
        }

        // Click on the product image opens its detail screen
        holder.ivProduct.setOnClickListener {
            // The image opens the detail screen only for rows with a backend product; otherwise
            // the click is ignored.
            backendProduct?.let { openProductDetail(holder.itemView.context, it) }
        }

        // Add to Cart button - shows variant selector bottom sheet
        holder.btnAddToCart.setOnClickListener {
            // A backend product gets the variant sheet, which loads its variants from the
            // repository. A local row gets the simpler sheet, built from ProductUI alone.
            if (backendProduct != null) {
                showVariantBottomSheet(holder.itemView.context, backendProduct)
            } else {
                showAddToCartBottomSheet(holder.itemView.context, d)
            }
        }

        // Asynchronously load and cache starting price
        if (backendProduct != null && !startingPrices.containsKey(backendProduct.id)) {
            // The containsKey check stops further requests once a price is cached. Until then,
            // each bind of the row calls loadStartingPrice. position is passed so that the
            // finished load can refresh this same row.
            loadStartingPrice(holder.itemView.context, backendProduct, position)
        }
    }

    /**
     * Sheet for rows without a backend product. It shows the local image, name, weight and price,
     * and keeps a running total from the chosen option price and the quantity.
     */
    private fun showAddToCartBottomSheet(context: Context, product: ProductUI) {
        // Inflated with a null parent because the dialog supplies the container when
        // setContentView attaches the view.
        val bottomSheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_add_to_cart, null)
        val bottomSheetDialog = BottomSheetDialog(context)
        bottomSheetDialog.setContentView(bottomSheetView)

        // Get views
        val ivProduct = bottomSheetView.findViewById<ImageView>(R.id.iv_product)
        // Each view is used through ?., so if the layout lacks one of these ids, that view is
        // skipped instead of throwing.
        val tvName = bottomSheetView.findViewById<TextView>(R.id.tv_name)
        val tvWeight = bottomSheetView.findViewById<TextView>(R.id.tv_weight)
        val cvVariantSelector = bottomSheetView.findViewById<CardView>(R.id.cv_variant_selector)
        val tvVariantValue = bottomSheetView.findViewById<TextView>(R.id.tv_variant_value)
        val tvUnitPrice = bottomSheetView.findViewById<TextView>(R.id.tv_unit_price)
        val tvQty = bottomSheetView.findViewById<TextView>(R.id.tv_qty)
        val tvMinus = bottomSheetView.findViewById<TextView>(R.id.tv_minus)
        val tvPlus = bottomSheetView.findViewById<TextView>(R.id.tv_plus)
        val tvTotalPrice = bottomSheetView.findViewById<TextView>(R.id.tv_total_price)
        val btnAddToCart = bottomSheetView.findViewById<MaterialButton>(R.id.btn_add_to_cart)

        // Set product data (initial capitals in name)
        ivProduct?.setImageResource(product.imageRes)
        tvName?.text = toInitialCaps(product.name)
        tvWeight?.text = product.weight
        tvUnitPrice?.text = product.price

        // Variant selection state (price in rupees parsed from the product's price text)
        var selectedVariantLabel: String = "View options"
        // The rupee sign and grouping commas are removed before parsing, so "₹1,240" becomes
        // 1240.0. Text that is still not a number, such as "View options", gives 0.0.
        var selectedVariantPrice: Double = product.price
            .replace("₹", "")
            .replace(",", "")
            .trim()
            .toDoubleOrNull() ?: 0.0
        tvVariantValue?.text = selectedVariantLabel

        // quantity and the selected price are locals captured by the listeners below, so each
        // opened sheet keeps its own state.
        var quantity = 1

        // A price of 0 means there is no usable price, so the total shows a dash instead of a zero
        // amount. For example, 120.0 × 3 gives 360, formatted by formatPrice.
        fun updateTotalPrice() {
            val total = selectedVariantPrice * quantity
            tvTotalPrice?.text = if (selectedVariantPrice > 0) formatPrice(total) else "—"
        }

        // Variant selector: show options and update selected variant + price
        cvVariantSelector?.setOnClickListener {
            // The callback updates the label, the unit price and the total. When the chosen price
            // is 0, the unit price falls back to the product's original price text.
            showVariantOptionsDialog(context, product) { variantLabel, variantPrice ->
                selectedVariantLabel = variantLabel
                selectedVariantPrice = variantPrice
                tvVariantValue?.text = variantLabel
                tvUnitPrice?.text = if (variantPrice > 0) formatPrice(variantPrice) else product.price
                updateTotalPrice()
            }
        }

        // Initialize total
        updateTotalPrice()

        // Quantity controls
        tvMinus?.setOnClickListener {
            // Quantity never drops below 1. The plus button has no upper limit.
            if (quantity > 1) {
                quantity--
                tvQty?.text = quantity.toString()
                updateTotalPrice()
            }
        }

        tvPlus?.setOnClickListener {
            quantity++
            tvQty?.text = quantity.toString()
            updateTotalPrice()
        }

        // Add to Cart button click
        btnAddToCart?.setOnClickListener {
            // Redirect to new variant selector
            bottomSheetDialog.dismiss()
            Toast.makeText(context, "Please use the new variant selector", Toast.LENGTH_SHORT).show()
        }

        bottomSheetDialog.show()
    }

    // Offers a default option when the product has no price, otherwise selects the product's own weight and price
    private fun showVariantOptionsDialog(context: Context, product: ProductUI, onSelected: (String, Double) -> Unit) {
        // The literal "View options" price text marks a product without a price. Choosing the
        // default reports price 0.0, which the sheet shows as a dash total.
        if (product.price.equals("View options", ignoreCase = true)) {
            AlertDialog.Builder(context)
                .setTitle("Select variant")
                .setMessage("Variants will appear here when available. You can add to cart with default option.")
                .setPositiveButton("Use default") { _, _ ->
                    onSelected("Default", 0.0)
                }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            // Any other price text is parsed the same way as the sheet's starting price and
            // reported straight back, with no dialog. The label is the weight, or the price text
            // when the weight is empty.
            val priceVal = product.price.replace("₹", "").replace(",", "").trim().toDoubleOrNull() ?: 0.0
            val label = if (product.weight.isEmpty()) product.price else product.weight
            onSelected(label, priceVal)
        }
    }

    private fun formatPrice(price: Double): String {
        // Creates a new formatter on each call. The en-IN currency format uses Indian digit
        // grouping, so 123456.5 becomes ₹1,23,456.50.
        val formatter = java.text.NumberFormat.getCurrencyInstance(java.util.Locale.forLanguageTag("en-IN"))
        return formatter.format(price)
    }

    /** Formats up to four variants as "500 gm ₹240 · 1 kg ₹480". */
    private fun formatVariantSummary(variants: List<ProductVariant>): String {
        return variants.take(4).joinToString(" · ") { v ->
            val label = if (v.netWeight > 0 && v.unit.isNotBlank()) {
                val w = v.netWeight.toInt()
                if (w.toDouble() == v.netWeight) "$w ${v.unit}" else "${v.netWeight} ${v.unit}"
            } else toInitialCaps(v.name)
            "$label ₹${v.salePrice.toInt()}"
        }.ifEmpty { "" }
    }

    /** Formats up to four variants as "500 gm    ₹240\n1 kg    ₹500\n..." with ₹ and amount in the primary color. */
    private fun formatVariantSummarySpannable(ctx: Context, variants: List<ProductVariant>): SpannableString {
        // Whole-number weights drop the decimal, so netWeight 500.0 with unit gm gives "500 gm",
        // while 1.5 kg stays "1.5 kg". A variant without a positive weight or a non-blank unit is
        // labelled by its name.
        val lines = variants.take(4).map { v ->
            val label = if (v.netWeight > 0 && v.unit.isNotBlank()) {
                val w = v.netWeight.toInt()
                if (w.toDouble() == v.netWeight) "$w ${v.unit}" else "${v.netWeight} ${v.unit}"
            } else toInitialCaps(v.name)
            "$label    ₹${v.salePrice.toInt()}"
        }
        val fullText = lines.joinToString("\n")
        val spannable = SpannableString(fullText)
        val primaryColor = ContextCompat.getColor(ctx, R.color.primary_color)
        // offset is the index in fullText where the current line starts. It advances by the line
        // length plus one for the newline that joinToString inserted. For example, with "500 gm
        // ₹240" (14 chars) then "1 kg    ₹480", the second line starts at 15, so its span covers
        // 23 to 27.
        var offset = 0
        for (line in lines) {
            // In each line the ₹ appears after "    "; color ₹ + following digits
            val rupeeIdx = line.indexOf('₹')
            if (rupeeIdx >= 0) {
                val start = offset + rupeeIdx
                val end = offset + line.length
                if (end <= spannable.length) {
                    spannable.setSpan(ForegroundColorSpan(primaryColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            offset += line.length + 1 // +1 for \n
        }
        return spannable
    }

    override fun getItemCount(): Int = items.size

    /** Loads the starting price from the cheapest variant and updates the item. */
    private fun loadStartingPrice(context: Context, product: CatalogProduct, position: Int) {
        // If the application is not NorleliaApp or it has no repository, nothing loads and the row
        // keeps its "—" price.
        val app = context.applicationContext as? NorleliaApp
        val repo = app?.catalogRepository ?: return

        // A new scope is created for each call on the main dispatcher. Only getVariants runs on
        // IO; the map writes and notifyItemChanged run back on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val variantResult = withContext(Dispatchers.IO) {
                repo.getVariants(product.id)
            }

            // Error and NetworkError results, and empty Success lists, leave both caches
            // untouched. The row then stays in its loading state, and a later bind tries again.
            if (variantResult is com.norlelia.chickeneggs.data.repository.CatalogResult.Success) {
                val variantList = variantResult.data
                if (variantList.isNotEmpty()) {
                    // Cache variants for later display
                    variantsCache[product.id] = variantList

                    // Update starting price
                    val cheapest = variantList.minByOrNull { it.salePrice }
                    // minByOrNull keeps the variant with the lowest salePrice, taking the first
                    // one on ties. Its MRP is stored alongside it. With variants priced 480 and
                    // 240, the 240 one is kept.
                    cheapest?.let {
                        startingPrices[product.id] = Pair(it.salePrice, it.mrp)
                        // Refresh this item
                        notifyItemChanged(position)
                    }
                }
            }
        }
    }

    /** Shows the variant selection bottom sheet. */
    private fun showVariantBottomSheet(context: Context, product: CatalogProduct) {
        // Builds the sheet and its views first; variants fill the chip group later, once the
        // coroutine below returns.
        val dialog = BottomSheetDialog(context, R.style.BottomSheetDialogTheme)
        val view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_variant_selection, null)
        dialog.setContentView(view)

        // Get views
        val ivProductImage = view.findViewById<ImageView>(R.id.iv_product_image)
        val tvProductName = view.findViewById<TextView>(R.id.tv_product_name)
        val tvPrice = view.findViewById<TextView>(R.id.tv_selected_price)
        val tvMrp = view.findViewById<TextView>(R.id.tv_selected_mrp)
        val tvDiscountBadge = view.findViewById<TextView>(R.id.tv_discount_badge)
        val chipGroupVariants = view.findViewById<ChipGroup>(R.id.chip_group_variants)
        val tvQuantity = view.findViewById<TextView>(R.id.tv_quantity)
        val btnMinus = view.findViewById<MaterialButton>(R.id.btn_minus)
        val btnPlus = view.findViewById<MaterialButton>(R.id.btn_plus)
        val btnAddToCart = view.findViewById<MaterialButton>(R.id.btn_add_to_cart)

        // Set product image using Coil
        val imageUrl = getImageUrl(product.images?.firstOrNull())
        // The sheet always loads by URL, and a missing first image gets the fallback URL from
        // getImageUrl. The placeholder and error image are a generic food drawable, not a local
        // product image.
        ivProductImage.load(imageUrl) {
            placeholder(R.drawable.ic_placeholder_food)
            error(R.drawable.ic_placeholder_food)
            crossfade(true)
        }

        // Set product name (initial capitals)
        tvProductName.text = toInitialCaps(product.name)

        // Selected variant and quantity
        var selectedVariant: ProductVariant? = null
        // These locals are captured by the chip, quantity and add listeners, so each sheet
        // instance tracks its own choice and count.
        var quantity = 1

        // Load variants from backend
        val app = context.applicationContext as? NorleliaApp
        val repo = app?.catalogRepository
        // Without a repository the sheet is dismissed and the method returns before show is ever
        // called.
        if (repo == null) {
            Toast.makeText(context, "Unable to load variants", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
            return
        }

        // Show loading state
        btnAddToCart.isEnabled = false
        // The button stays disabled while loading, so nothing can be added before a variant
        // exists. Only a non-empty Success enables it again.
        btnAddToCart.text = "Loading..."

        // The launched coroutine is kept as a Job so the dismiss listener below can cancel it. The
        // result is handled on the main thread after the IO fetch.
        val variantsJob = CoroutineScope(Dispatchers.Main).launch {
            val variantResult = withContext(Dispatchers.IO) {
                repo.getVariants(product.id)
            }

            when (variantResult) {
                is com.norlelia.chickeneggs.data.repository.CatalogResult.Success -> {
                    val variants = variantResult.data
                    // A successful but empty result closes the sheet. No chips are built and the
                    // add button stays disabled.
                    if (variants.isEmpty()) {
                        Toast.makeText(context, "No variants available", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        return@launch
                    }

                    // Reset button state
                    btnAddToCart.isEnabled = true
                    btnAddToCart.text = "ADD TO CART"

                    // Create chips for each variant
                    variants.forEachIndexed { index, variant ->
                        val label = if (variant.netWeight > 0 && variant.unit.isNotBlank()) {
                            // Uses the same label rule as the card summary, so whole-number
                            // weights drop their decimal part.
                            val w = variant.netWeight.toInt()
                            if (w.toDouble() == variant.netWeight) "$w ${variant.unit}" else "${variant.netWeight} ${variant.unit}"
                        } else {
                            toInitialCaps(variant.name)
                        }
                        // Sizes are in dp and converted with the screen density. At density 2.0,
                        // the 48dp minimum height is 96 px and the 20dp side padding is 40 px.
                        val chip = Chip(context).apply {
                            text = label
                            isCheckable = true
                            chipBackgroundColor = context.getColorStateList(R.color.chip_background_selector)
                            setTextColor(context.getColorStateList(R.color.variant_chip_text_selector))
                            chipStrokeWidth = 4f
                            chipStrokeColor = context.getColorStateList(R.color.variant_chip_stroke_selector)
                            minHeight = (48 * context.resources.displayMetrics.density).toInt()
                            setPadding((20 * context.resources.displayMetrics.density).toInt(), 0, (20 * context.resources.displayMetrics.density).toInt(), 0)

                            // Tapping a chip replaces the selected variant and refreshes the price
                            // views with their animation.
                            setOnClickListener {
                                selectedVariant = variant
                                updatePrice(tvPrice, tvMrp, tvDiscountBadge, context, variant)
                            }
                        }
                        chipGroupVariants.addView(chip)

                        // Pre-select first variant
                        if (index == 0) {
                            // The first chip starts checked and selected without animation, so the
                            // sheet opens showing that variant's price. After a successful load,
                            // the add button therefore always has a variant.
                            chip.isChecked = true
                            selectedVariant = variant
                            updatePrice(tvPrice, tvMrp, tvDiscountBadge, context, variant, animated = false)
                        }
                    }

                    // Start chip entrance animations
                    for (i in 0 until chipGroupVariants.childCount) {
                        // Each chip starts transparent and 50 px lower, then fades and slides in
                        // over 300 ms, with a 50 ms stagger. For example, the third chip (i = 2)
                        // starts after 100 ms.
                        val child = chipGroupVariants.getChildAt(i)
                        child.alpha = 0f
                        child.translationY = 50f
                        child.animate()
                            .alpha(1f)
                            .translationY(0f)
                            .setDuration(300)
                            .setStartDelay((i * 50).toLong())
                            .setInterpolator(DecelerateInterpolator())
                            .start()
                    }
                }

                is com.norlelia.chickeneggs.data.repository.CatalogResult.Error -> {
                    // Both failure cases show a toast and close the sheet. The add button was
                    // never enabled, so nothing can be added.
                    Toast.makeText(context, "Failed to load variants: ${variantResult.message}", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }

                is com.norlelia.chickeneggs.data.repository.CatalogResult.NetworkError -> {
                    Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }
            }
        }

        // A sheet closed before its variants arrive stops waiting for them.
        dialog.setOnDismissListener { variantsJob.cancel() }

        // Quantity controls with animation
        btnMinus.setOnClickListener {
            // Quantity has a floor of 1 here as well. Each change gets the scale pulse from
            // animateQuantityChange.
            if (quantity > 1) {
                quantity--
                tvQuantity.text = quantity.toString()
                animateQuantityChange(tvQuantity)
            }
        }

        btnPlus.setOnClickListener {
            quantity++
            tvQuantity.text = quantity.toString()
            animateQuantityChange(tvQuantity)
        }

        // Add to Cart
        btnAddToCart.setOnClickListener {
            // The captured var is copied into a local val so the null check below makes it
            // non-null for the rest of the listener.
            val variant = selectedVariant
            if (variant == null) {
                Toast.makeText(context, "Please select a variant", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Arguments are passed by position to CartItem. The variant id is passed twice, and
            // the weight-or-name text is passed twice. Unlike the chip label, this weight is not
            // trimmed, so 500.0 gm stays "500.0 gm".
            val cartItem = CartItem(
                variant.id,
                variant.id,
                product.id,
                product.name,
                if (variant.unit.isNotBlank()) "${variant.netWeight} ${variant.unit}" else variant.name,
                if (variant.unit.isNotBlank()) "${variant.netWeight} ${variant.unit}" else variant.name,
                variant.salePrice,
                variant.mrp,
                quantity,
                getImageUrl(product.images?.firstOrNull())
            )

            CartManager.addToCart(context, cartItem)

            // Only a ProductsActivity host has its cart display refreshed. Any other context just
            // gets the CartManager update.
            if (context is ProductsActivity) {
                context.refreshCartDisplay()
            }

            // Success feedback
            btnAddToCart.text = "✓ ADDED"
            // Disabling the button blocks a second add during the 500 ms before the sheet closes.
            btnAddToCart.isEnabled = false

            // The toast and the dismiss are posted 500 ms later on the main looper, so the "✓
            // ADDED" label shows first. The quantity in the message is read at that time.
            Handler(Looper.getMainLooper()).postDelayed({
                Toast.makeText(context, "Added ${quantity}x ${toInitialCaps(product.name)} to cart", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }, 500)
        }

        dialog.show()
    }

    /**
     * Runs two 200 ms animators together, scaling X and Y from 1 to 1.3 and back to 1, so the
     * number pulses evenly.
     */
    private fun animateQuantityChange(tvQuantity: TextView) {
        val scaleAnim = ObjectAnimator.ofFloat(tvQuantity, "scaleX", 1f, 1.3f, 1f)
        scaleAnim.duration = 200
        scaleAnim.start()

        val scaleY = ObjectAnimator.ofFloat(tvQuantity, "scaleY", 1f, 1.3f, 1f)
        scaleY.duration = 200
        scaleY.start()
    }

    // animated parameter kept optional for initial pre-selection without animations
    private fun updatePrice(
        tvPrice: TextView,
        tvMrp: TextView,
        tvDiscountBadge: TextView,
        context: Context,
        variant: ProductVariant,
        animated: Boolean = true
    ) {
        // Both prices are truncated to whole rupees.
        tvPrice.text = "₹${variant.salePrice.toInt()}"
        tvMrp.text = "₹${variant.mrp.toInt()}"
        tvMrp.paintFlags = tvMrp.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        // The struck-through MRP is shown for every variant, including when it equals the sale
        // price.
        tvMrp.visibility = View.VISIBLE

        // Show discount badge
        val discount = if (variant.mrp > 0) {
            ((variant.mrp - variant.salePrice) / variant.mrp * 100).toInt()
        } else 0

        // The percentage is (mrp − salePrice) / mrp × 100, truncated, and set to 0 when mrp is 0.
        // Sale 240 on mrp 300 gives 20% OFF. Sale 299 on mrp 300 gives 0.33, which truncates to 0,
        // so no badge is shown.
        if (discount > 0) {
            tvDiscountBadge.text = "$discount% OFF"
            tvDiscountBadge.visibility = View.VISIBLE

            // The badge fades in only on user changes. The pre-selected first variant passes
            // animated = false and shows the badge at full opacity.
            if (animated) {
                // Animate discount badge appearance
                tvDiscountBadge.alpha = 0f
                tvDiscountBadge.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .start()
            }
        } else {
            tvDiscountBadge.visibility = View.GONE
        }

        if (animated) {
            // Animate price change
            val priceAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            tvPrice.startAnimation(priceAnim)
        }
    }

    /** Open product details activity */
    private fun openProductDetail(context: Context, product: CatalogProduct) {
        // Passes fields as string extras. Image ids are joined with commas, and the extra is an
        // empty string when the product has no image list.
        val intent = Intent(context, ProductDetailActivity::class.java)
        intent.putExtra("product_id", product.id)
        intent.putExtra("product_name", product.name)
        intent.putExtra("product_description", product.description)
        intent.putExtra("product_images", product.images?.joinToString(",") ?: "")
        context.startActivity(intent)
    }

    /** Converts an image file id to its full URL, falling back to a stock image. */
    private fun getImageUrl(fileId: String?): String {
        // Blank ids and the literal text "null" count as missing. They get the fixed stock-image
        // URL instead of a media-serve URL built from the id.
        return if (fileId != null && fileId.isNotBlank() && fileId != "null") {
            "https://catalog.example/api/media/$fileId/serve"
        } else {
            "https://images.unsplash.com/photo-1604908554105-088645debe26?auto=format&fit=crop&w=300&q=80"
        }
    }
}
