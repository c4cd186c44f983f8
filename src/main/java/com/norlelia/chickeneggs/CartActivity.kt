/*
 * Shows the shopping cart held by CartManager, a bill summary, the delivery address and a delivery
 * slot, then opens checkout with the chosen slot id and pincode. onCreate attaches the click
 * handlers, and both onCreate and onResume reload the address, the slots and the cart, so coming
 * back from another screen shows fresh data. Loading the address sets defaultPincode, whose setter
 * clears the chosen slot when the pincode changes, and then fetches slots, which fills an empty
 * selection with the first available slot for selectedDeliveryDate. The bottom sheet switches
 * between today and tomorrow and offers slot chips, and a date change cancels the sheet's earlier
 * fetch through sheetSlotsJob. Each repository call runs on Dispatchers.IO inside lifecycleScope,
 * and its result updates the views after returning to the main thread.
 */
package com.norlelia.chickeneggs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norlelia.chickeneggs.data.api.DeliverySlot
import com.norlelia.chickeneggs.data.cart.CartManager
import com.norlelia.chickeneggs.data.repository.CustomerResult
import com.norlelia.chickeneggs.data.repository.FulfillmentResult
import com.norlelia.chickeneggs.utils.toInitialCaps
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CartActivity : AppCompatActivity() {

    /** A slot belongs to the pincode it was fetched for, so a new pincode drops the selected slot. */
    private var defaultPincode: String? = null
        set(value) { if (value != field) { selectedSlotId = null; selectedSlotLabel = null }; field = value }
    /**
     * Sent to checkout as "slot_id". Null means no slot is chosen, and in that state both
     * loadSlotsIfPossible and the sheet fill it with the first available slot.
     */
    private var selectedSlotId: String? = null
    /**
     * Always set or cleared together with selectedSlotId; it is the text shown after the bullet in
     * the slot card summary.
     */
    private var selectedSlotLabel: String? = null
    /** The slot sheet's fetch in flight; a newer date replaces it. */
    private var sheetSlotsJob: Job? = null
    /**
     * Held as a yyyy-MM-dd string because this is what getSlots receives. It starts at tomorrow
     * and changes only through the sheet's date chips.
     */
    private var selectedDeliveryDate: String = formatDateForApi(
        Calendar.getInstance().apply { add(Calendar.DATE, 1) }.time
    )
    /**
     * Starts true, so the first header tap hides billExpand and shows the down chevron.
     */
    private var billOpen = true
    /**
     * Replaced by the joined address once an address loads. The no-address branches write the
     * placeholder text straight to the view and leave this field as it is.
     */
    private var defaultAddressText: String = "Tap to add delivery address"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)

        setupAddressClick()
        setupBillToggle()
        setupSlotCardClick()
        loadDefaultAddress()
        loadSlotsIfPossible()
        loadCartData()
    }

    override fun onResume() {
        super.onResume()
        // Runs again when the user returns from SelectLocationActivity or checkout, so a changed
        // address or cart appears without restarting the screen.
        loadDefaultAddress()
        loadSlotsIfPossible()
        loadCartData()
    }

    /**
     * Locale.US keeps the digits and pattern the same on every device. The parsers in
     * updateSlotSummary and updateDateLabel read this format back.
     */
    private fun formatDateForApi(d: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d)

    /**
     * Compares year and day-of-year with the current moment. A matching day gets the "Today, "
     * prefix, the next day-of-year in the same year gets "Tomorrow, ", and any other date gets the
     * weekday, day and short month.
     */
    private fun formatDateForDisplay(d: Date): String {
        val cal = Calendar.getInstance()
        cal.time = d
        val today = Calendar.getInstance()
        return when {
            cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) ->
                "Today, " + SimpleDateFormat("d MMM", Locale.US).format(d)
            cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) + 1 ->
                "Tomorrow, " + SimpleDateFormat("d MMM", Locale.US).format(d)
            else ->
                SimpleDateFormat("EEE, d MMM", Locale.US).format(d)
        }
    }

    // Like formatDateForDisplay, but adds a same-day message when the date is today
    private fun formatDateForDisplayWithSameDay(d: Date): String {
        val cal = Calendar.getInstance()
        cal.time = d
        val today = Calendar.getInstance()
        // Uses the same test as the first branch below, so the suffix is added only when the
        // prefix is "Today".
        val isSameDay = cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && 
                        cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
        
        val baseFormat = when {
            cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) ->
                "Today, " + SimpleDateFormat("d MMM", Locale.US).format(d)
            cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) + 1 ->
                "Tomorrow, " + SimpleDateFormat("d MMM", Locale.US).format(d)
            else ->
                SimpleDateFormat("EEE, d MMM", Locale.US).format(d)
        }
        return if (isSameDay) "$baseFormat — Same Day Delivery" else baseFormat
    }

    /**
     * A non-blank label from the server is used unchanged. Otherwise both 24-hour times are
     * converted: "14:30" gives h=14, m=30, PM and h12=2, so "2:30 PM"; "00:05" gives "12:05 AM";
     * "12:00" gives "12:00 PM". Missing or non-numeric parts count as 0.
     */
    private fun DeliverySlot.formatSlotLabel(): String {
        if (!label.isNullOrBlank()) return label!!
        fun to12h(t: String): String {
            val parts = t.split(":")
            val h = parts.getOrNull(0)?.toIntOrNull() ?: 0
            val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
            val am = h < 12
            val h12 = if (h % 12 == 0) 12 else h % 12
            return "${h12}:${m.toString().padStart(2, '0')} ${if (am) "AM" else "PM"}"
        }
        return "${to12h(startTime)} – ${to12h(endTime)}"
    }

    /**
     * The pincode check comes first, so the card asks for an address even if a slot label is still
     * stored.
     */
    private fun updateSlotSummary() {
        val tv = findViewById<android.widget.TextView>(R.id.tv_slot_summary)
        when {
            defaultPincode.isNullOrBlank() -> tv?.text = "Add address to see slots"
            selectedSlotLabel != null -> {
                // Check if it's today (same day delivery)
                val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(selectedDeliveryDate) ?: Date()
                val formattedDate = formatDateForDisplay(date)
                // Detects same-day delivery from the display string's "Today" prefix rather than
                // comparing the dates again.
                val isSameDay = formattedDate.startsWith("Today")
                val sameDayText = if (isSameDay) " — Same Day Delivery" else ""
                // For example, a tomorrow date with a slot labelled "9:00 AM – 12:00 PM" shows
                // "Tomorrow, " plus day and month, then " • 9:00 AM – 12:00 PM".
                tv?.text = "$formattedDate$sameDayText • $selectedSlotLabel"
            }
            else -> tv?.text = "Select slot"
        }
    }

    /**
     * Fetches slots for the current pincode and date only to preselect one; it never replaces a
     * slot the user already chose. Without a pincode or a repository it just refreshes the summary
     * text.
     */
    private fun loadSlotsIfPossible() {
        // Captured before the launch so the check after the fetch can tell whether the address
        // changed while the request was running.
        val pincode = defaultPincode
        if (pincode.isNullOrBlank()) {
            updateSlotSummary()
            return
        }
        // Load slots to preselect the first available one
        val repo = (application as? NorleliaApp)?.fulfillmentRepository
        if (repo == null) {
            updateSlotSummary()
            return
        }
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                repo.getSlots(pincode, selectedDeliveryDate)
            }
            // A fetch for an address that has since been replaced is dropped.
            if (pincode != defaultPincode) return@launch
            if (result is FulfillmentResult.Success) {
                val slots = result.data.filter { it.available }
                // Keeping a non-null selection means that reloading in onResume does not undo a
                // slot picked in the sheet.
                if (slots.isNotEmpty() && selectedSlotId == null) {
                    selectedSlotId = slots.first().effectiveSlotId()
                    selectedSlotLabel = slots.first().formatSlotLabel()
                }
                updateSlotSummary()
            } else {
                // On Error or NetworkError the selection stays as it was and only the summary text
                // is refreshed.
                updateSlotSummary()
            }
        }
    }

    /**
     * Builds a new sheet on each open. The pincode is read once here, so every fetch made from
     * this sheet uses the address that was current when it opened.
     */
    private fun showSlotDrawer() {
        val pincode = defaultPincode
        val sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_delivery_slot, null)
        val dialog = BottomSheetDialog(this, R.style.BottomSheetDialogTheme)
        dialog.setContentView(sheetView)

        val sheetTvDate = sheetView.findViewById<android.widget.TextView>(R.id.sheet_tv_date)
        val sheetChipGroupDates = sheetView.findViewById<com.google.android.material.chip.ChipGroup>(R.id.sheet_chip_group_dates)
        val sheetChipGroup = sheetView.findViewById<com.google.android.material.chip.ChipGroup>(R.id.sheet_chip_group_slots)
        val sheetMessage = sheetView.findViewById<android.widget.TextView>(R.id.sheet_tv_message)
        val sheetProgress = sheetView.findViewById<android.widget.ProgressBar>(R.id.sheet_slots_progress)
        val sheetBtnDone = sheetView.findViewById<com.google.android.material.button.MaterialButton>(R.id.sheet_btn_done)

        val today = Calendar.getInstance().time
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }.time

        // These strings are compared with selectedDeliveryDate to decide which chip starts checked
        // and what each chip stores.
        val todayDate = formatDateForApi(today)
        val tomorrowDate = formatDateForApi(tomorrow)

        sheetChipGroupDates?.removeAllViews()

        val chipToday = com.google.android.material.chip.Chip(this)
        chipToday.text = "Today (Same Day)"
        chipToday.isCheckable = true
        chipToday.setChipBackgroundColor(getColorStateList(R.color.chip_background_selector))
        chipToday.setTextColor(getColorStateList(R.color.chip_text_selector))
        chipToday.chipStrokeWidth = 2f
        chipToday.setChipStrokeColor(getColorStateList(R.color.chip_stroke_selector))
        // Changing the date clears the slot, so the fetch that follows preselects the first
        // available slot of the new date. The tomorrow value is passed only as the fallback when
        // the date label is parsed.
        chipToday.setOnClickListener {
            selectedDeliveryDate = todayDate
            selectedSlotId = null
            selectedSlotLabel = null
            loadSlotsIntoSheet(sheetChipGroup, pincode, sheetMessage, sheetProgress, tomorrow, sheetTvDate)
        }

        val chipTomorrow = com.google.android.material.chip.Chip(this)
        chipTomorrow.text = "Tomorrow"
        chipTomorrow.isCheckable = true
        chipTomorrow.setChipBackgroundColor(getColorStateList(R.color.chip_background_selector))
        chipTomorrow.setTextColor(getColorStateList(R.color.chip_text_selector))
        chipTomorrow.chipStrokeWidth = 2f
        chipTomorrow.setChipStrokeColor(getColorStateList(R.color.chip_stroke_selector))
        chipTomorrow.setOnClickListener {
            selectedDeliveryDate = tomorrowDate
            selectedSlotId = null
            selectedSlotLabel = null
            loadSlotsIntoSheet(sheetChipGroup, pincode, sheetMessage, sheetProgress, tomorrow, sheetTvDate)
        }

        sheetChipGroupDates?.addView(chipToday)
        sheetChipGroupDates?.addView(chipTomorrow)

        // Check current selection
        if (selectedDeliveryDate == todayDate) {
            chipToday.isChecked = true
        } else {
            chipTomorrow.isChecked = true
        }

        // Fills the sheet for the current date right away, before any chip is tapped.
        loadSlotsIntoSheet(sheetChipGroup, pincode, sheetMessage, sheetProgress, tomorrow, sheetTvDate)

        // The chip clicks have already written the selection into the fields, so Done only
        // refreshes the card text and closes the sheet.
        sheetBtnDone?.setOnClickListener {
            updateSlotSummary()
            dialog.dismiss()
        }
        // Opens the sheet fully expanded. With skipCollapsed set, dragging it down dismisses it
        // instead of stopping at the peek height.
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let {
                val behavior = BottomSheetBehavior.from(it)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                behavior.isDraggable = true
            }
        }
        dialog.show()
    }

    private fun updateDateLabel(tomorrow: Date, sheetTvDate: android.widget.TextView?) {
        // Reads the date back from selectedDeliveryDate and uses the given tomorrow date if
        // parsing returns null.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(selectedDeliveryDate) ?: tomorrow
        sheetTvDate?.text = formatDateForDisplayWithSameDay(date)
    }

    /**
     * Runs in this order: update the date label, clear the old chips, check the pincode, show the
     * progress bar, fetch, then render chips or a message. Clearing before the fetch removes the
     * previous date's chips while the new ones load.
     */
    private fun loadSlotsIntoSheet(
        sheetChipGroup: com.google.android.material.chip.ChipGroup?,
        pincode: String?,
        sheetMessage: android.widget.TextView?,
        sheetProgress: android.widget.ProgressBar?,
        tomorrow: Date,
        sheetTvDate: android.widget.TextView?
    ) {
        updateDateLabel(tomorrow, sheetTvDate)
        sheetChipGroup?.removeAllViews()
        if (pincode.isNullOrBlank()) {
            sheetMessage?.visibility = View.VISIBLE
            sheetMessage?.text = "Add address to see available slots"
            return
        }
        sheetMessage?.visibility = View.GONE
        sheetProgress?.visibility = View.VISIBLE

        val repo = (application as? NorleliaApp)?.fulfillmentRepository
        if (repo == null) {
            sheetProgress?.visibility = View.GONE
            sheetMessage?.visibility = View.VISIBLE
            sheetMessage?.text = "Unable to load slots"
            return
        }

        // The previous date's fetch is cancelled, so its chips and default slot never arrive.
        sheetSlotsJob?.cancel()
        sheetSlotsJob = lifecycleScope.launch {
            // Reads selectedDeliveryDate when the coroutine starts, which is after a date chip has
            // stored its value.
            val result = withContext(Dispatchers.IO) { repo.getSlots(pincode, selectedDeliveryDate) }
            when (result) {
                is FulfillmentResult.Success -> {
                    sheetProgress?.visibility = View.GONE
                    val slots = result.data.filter { it.available }
                    if (slots.isEmpty()) {
                        sheetMessage?.visibility = View.VISIBLE
                        sheetMessage?.text = "No delivery slots for this date."
                    } else {
                        slots.forEach { slot ->
                            val chip = com.google.android.material.chip.Chip(this@CartActivity)
                            chip.text = slot.formatSlotLabel()
                            chip.isCheckable = true
                            chip.setChipBackgroundColor(getColorStateList(R.color.chip_background_selector))
                            chip.setTextColor(getColorStateList(R.color.chip_text_selector))
                            chip.chipStrokeWidth = 2f
                            chip.setChipStrokeColor(getColorStateList(R.color.chip_stroke_selector))
                            // Stores the choice at once. The card summary changes only when Done
                            // calls updateSlotSummary.
                            chip.setOnClickListener {
                                selectedSlotId = slot.effectiveSlotId()
                                selectedSlotLabel = slot.formatSlotLabel()
                            }
                            sheetChipGroup?.addView(chip)
                            // Checks the chip again when the stored slot is in this date's list,
                            // for example when the sheet is reopened.
                            if (selectedSlotId == slot.effectiveSlotId()) chip.isChecked = true
                        }
                        // Checks the first chip when nothing is selected: chips are added in slot
                        // order, so index 0 is slots.first().
                        if (selectedSlotId == null && slots.isNotEmpty()) {
                            selectedSlotId = slots.first().effectiveSlotId()
                            selectedSlotLabel = slots.first().formatSlotLabel()
                            (sheetChipGroup?.getChildAt(0) as? com.google.android.material.chip.Chip)?.isChecked = true
                        }
                    }
                }
                is FulfillmentResult.Error -> {
                    sheetProgress?.visibility = View.GONE
                    sheetMessage?.visibility = View.VISIBLE
                    // Shows the repository's error message as it is.
                    sheetMessage?.text = result.message
                }
                is FulfillmentResult.NetworkError -> {
                    sheetProgress?.visibility = View.GONE
                    sheetMessage?.visibility = View.VISIBLE
                    sheetMessage?.text = "Could not load slots. Check connection."
                }
            }
        }
    }

    private fun setupSlotCardClick() {
        findViewById<View>(R.id.card_delivery_slot)?.setOnClickListener {
            showSlotDrawer()
        }
    }

    /**
     * Both address views open SelectLocationActivity. The new address is picked up by
     * loadDefaultAddress in onResume when the user returns.
     */
    private fun setupAddressClick() {
        val tvRestaurant = findViewById<android.widget.TextView>(R.id.tvRestaurant)
        val tvAddress = findViewById<android.widget.TextView>(R.id.tvAddress)

        // Make both TextViews clickable to open change address page
        val listener = View.OnClickListener {
            val intent = Intent(this, SelectLocationActivity::class.java)
            startActivity(intent)
        }

        tvRestaurant?.setOnClickListener(listener)
        tvAddress?.setOnClickListener(listener)
    }

    /**
     * Uses the address marked isDefault, otherwise the first one, otherwise none. Every branch
     * sets defaultPincode, whose setter may clear the slot, and then calls loadSlotsIfPossible.
     * Without a repository it returns and leaves the current state.
     */
    private fun loadDefaultAddress() {
        val repo = (application as? NorleliaApp)?.customerRepository ?: return

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                repo.listAddresses()
            }

            if (result is CustomerResult.Success) {
                val defaultAddress = result.data.find { it.isDefault == true }
                if (defaultAddress != null) {
                    // A blank pincode is stored as null, so slot loading treats it the same as
                    // having no address.
                    defaultPincode = defaultAddress.pincode?.takeIf { it.isNotBlank() }
                    // Leaves out null and blank parts: line "A", landmark "", city "C" gives "A |
                    // C". If every part is empty or null, the placeholder text is used.
                    defaultAddressText = listOfNotNull(
                        defaultAddress.addressLine1,
                        defaultAddress.landmark,
                        defaultAddress.city
                    ).filter { it.isNotBlank() }
                        .joinToString(" | ")
                        .ifEmpty { "Default address" }

                    // Update the address display
                    findViewById<android.widget.TextView>(R.id.tvAddress)?.text = defaultAddressText
                    loadSlotsIfPossible()
                } else if (result.data.isNotEmpty()) {
                    // If no default, use first address
                    val firstAddress = result.data[0]
                    defaultPincode = firstAddress.pincode?.takeIf { it.isNotBlank() }
                    defaultAddressText = listOfNotNull(
                        firstAddress.addressLine1,
                        firstAddress.landmark,
                        firstAddress.city
                    ).filter { it.isNotBlank() }
                        .joinToString(" | ")
                        .ifEmpty { "Delivery address" }

                    findViewById<android.widget.TextView>(R.id.tvAddress)?.text = defaultAddressText
                    loadSlotsIfPossible()
                } else {
                    // An empty address list clears the pincode, and through the setter the
                    // selected slot as well.
                    defaultPincode = null
                    findViewById<android.widget.TextView>(R.id.tvAddress)?.text = "Tap to add delivery address"
                    loadSlotsIfPossible()
                }
            } else {
                // A failed address load is handled like having no addresses, so no slots are
                // offered for an address that may be out of date.
                defaultPincode = null
                findViewById<android.widget.TextView>(R.id.tvAddress)?.text = "Tap to add delivery address"
                loadSlotsIfPossible()
            }
        }
    }

    private fun setupBillToggle() {
        val header = findViewById<View>(R.id.billHeader)
        val expand = findViewById<View>(R.id.billExpand)
        val icon = findViewById<ImageView>(R.id.ivBillToggle)

        // Each tap flips billOpen and sets the section visibility and chevron icon from the new
        // value.
        header?.setOnClickListener {
            billOpen = !billOpen
            expand?.visibility = if (billOpen) View.VISIBLE else View.GONE
            icon?.setImageResource(
                if (billOpen) R.drawable.ic_chevron_up else R.drawable.ic_chevron_down
            )
        }
    }

    /**
     * An empty cart shows a toast and closes the screen. Because the minus button calls this
     * again, a tap that leaves the cart empty also closes it.
     */
    private fun loadCartData() {
        val cartItems = CartManager.getCartItems(this)

        if (cartItems.isEmpty()) {
            Toast.makeText(this, "Your cart is empty", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val container = findViewById<LinearLayout>(R.id.cart_items_container)
        // All rows are rebuilt on every call, so calling this again never adds duplicate rows.
        container?.removeAllViews()

        cartItems.forEach { item ->
            val row = layoutInflater.inflate(R.layout.item_cart_row, container, false)

            val tvName = row.findViewById<android.widget.TextView>(R.id.tvItemName)
            val tvVariant = row.findViewById<android.widget.TextView>(R.id.tvItemVariant)
            val tvQty = row.findViewById<android.widget.TextView>(R.id.tvQty)
            val tvPrice = row.findViewById<android.widget.TextView>(R.id.tvItemPrice)
            val btnMinus = row.findViewById<android.widget.TextView>(R.id.btnMinus)
            val btnPlus = row.findViewById<android.widget.TextView>(R.id.btnPlus)

            tvName?.text = item.productName.toInitialCaps()
            tvVariant?.text = item.variantName.toInitialCaps()
            tvQty?.text = item.quantity.toString()
            // toInt cuts off the fraction, so a subtotal of 49.9 is shown as ₹49.
            tvPrice?.text = "  ₹${item.subtotal.toInt()}"

            btnMinus?.setOnClickListener {
                CartManager.decrementQuantity(this, item.variantId)
                // Reloading everything redraws the quantity and price and also recomputes the bill
                // through updateBillDetails.
                loadCartData() // Refresh cart data
            }

            btnPlus?.setOnClickListener {
                CartManager.incrementQuantity(this, item.variantId)
                loadCartData() // Refresh cart data
            }

            container?.addView(row)
        }

        updateBillDetails()
    }

    /**
     * Reads the MRP total, the savings and the sale total from CartManager. Every amount is shown
     * cut to a whole rupee with toInt, and the sale total appears in three places.
     */
    private fun updateBillDetails() {
        val mrpTotal = CartManager.getMrpTotal(this)
        val totalSavings = CartManager.getTotalSavings(this)
        val saleTotal = CartManager.getCartTotal(this)

        // Log the prices
        android.util.Log.d("CartActivity", "Bill Details - MRP Total: $mrpTotal, Savings: $totalSavings, Sale Total: $saleTotal")

        // Strikethrough Price (MRP Total)
        findViewById<android.widget.TextView>(R.id.tvStrikethroughPrice)?.apply {
            text = "₹${mrpTotal.toInt()}"
            // The flag is added with OR, so repeated calls on each cart reload leave the
            // strikethrough on instead of toggling it.
            paintFlags = paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
        }

        // Strikethrough Delivery
        findViewById<android.widget.TextView>(R.id.tvStrikethroughDelivery)?.apply {
            paintFlags = paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
        }

        val tvItemTotal = findViewById<android.widget.TextView>(R.id.tvItemTotal)
        val tvSavingsAmount = findViewById<android.widget.TextView>(R.id.tvSavingsAmount)
        val tvToPay = findViewById<android.widget.TextView>(R.id.tvToPay)
        val tvToPayExpanded = findViewById<android.widget.TextView>(R.id.tvToPayExpanded)
        val btnPay = findViewById<android.widget.TextView>(R.id.btnPay)

        // Update bill details with actual prices
        tvItemTotal?.text = "₹${mrpTotal.toInt()}"
        tvSavingsAmount?.text = "₹${totalSavings.toInt()} saved on the total!"

        // Update Price To Pay (Large)
        tvToPay?.text = "₹${saleTotal.toInt()}"

        // Update Price To Pay (Expanded)
        tvToPayExpanded?.text = "₹${saleTotal.toInt()}"

        // Update Button Text
        btnPay?.text = "Proceed to Pay ₹${saleTotal.toInt()}"

        // Update Offer Banner
        val tvOfferBanner = findViewById<android.widget.TextView>(R.id.tvOfferBanner)
        // The banner appears only when savings are above zero. At zero or below it is hidden.
        if (totalSavings > 0) {
            tvOfferBanner?.text = "✨ ₹${totalSavings.toInt()} saved! With Norlelia benefits"
            tvOfferBanner?.visibility = View.VISIBLE
        } else {
            tvOfferBanner?.visibility = View.GONE
        }

        // Replaces the listener on each reload. The extras are read when the button is tapped, so
        // checkout receives the latest slot and pincode, and a key is left out when its value is
        // null.
        btnPay?.setOnClickListener {
            val intent = Intent(this, CheckoutActivity::class.java)
            selectedSlotId?.let { intent.putExtra("slot_id", it) }
            defaultPincode?.let { intent.putExtra("pincode", it) }
            startActivity(intent)
        }
    }
}
