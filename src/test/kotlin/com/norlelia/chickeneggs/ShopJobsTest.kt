/*
 * Exercises the shop screens under Robolectric against the Backend the tests run: home categories
 * and the header menu, the paged product list, the variant sheet, product detail, all categories,
 * and the cart with its delivery slot picker. The Shop object holds the shared steps. It scrolls a
 * row into being before reading it, finds the product list inside the ViewPager2 page on show, and
 * opens a product's variant sheet once its chips are in. Tests move from screen to screen by
 * following started intents, then check what Backend and CartManager hold and read prices straight
 * from the views.
 */
package com.norlelia.chickeneggs

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import com.norlelia.chickeneggs.data.api.CreateAddressRequest
import com.norlelia.chickeneggs.data.cart.CartItem
import com.norlelia.chickeneggs.data.cart.CartManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Helpers of the shop tests: list rows, the products screen and its variant sheet. */
internal object Shop {
    fun row(rv: RecyclerView, i: Int): View {
        // A RecyclerView creates holders only for positions near the viewport, so the row is
        // scrolled to before its holder is looked up.
        rv.scrollToPosition(i)
        idleUntil(stepMs = 20) { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Chip labels in their order within the group.
     */
    fun chips(group: ChipGroup) = group.children.map { (it as Chip).text.toString() }.toList()
    fun tab(a: ProductsActivity) = a.findViewById<TabLayout>(R.id.tab_categories).let { it.getTabAt(it.selectedTabPosition)!!.text.toString() }

    /** ProductsActivity opened on [categoryId], with the product list of the shown tab once its first page is in. */
    fun products(categoryId: String): Pair<ProductsActivity, RecyclerView> {
        // category_id decides which tab the screen opens on.
        val intent = Intent(RuntimeEnvironment.getApplication(), ProductsActivity::class.java).putExtra("category_id", categoryId)
        return list(Robolectric.buildActivity(ProductsActivity::class.java, intent).setup().get())
    }

    fun list(a: ProductsActivity): Pair<ProductsActivity, RecyclerView> {
        val vp = a.findViewById<ViewPager2>(R.id.vp_products)
        var rv: RecyclerView? = null
        idleUntil(stepMs = 20) {
            // FragmentStateAdapter tags each page fragment "f" followed by its item id, which by
            // default is the position, so this finds the fragment of the page being shown.
            rv = a.supportFragmentManager.findFragmentByTag("f${vp.currentItem}")?.view?.findViewById(R.id.rv_products)
            (rv?.adapter?.itemCount ?: 0) > 0
        }
        return a to rv!!
    }

    /** The variant sheet of row [i], opened by its Add to Cart button, once its chips are in. */
    fun sheet(rv: RecyclerView, i: Int): BottomSheetDialog {
        // The row's own Add to Cart button opens the sheet rather than adding to the cart
        // directly.
        row(rv, i).findViewById<View>(R.id.btn_add_to_cart).performClick()
        // The sheet is the most recently shown dialog.
        val d = ShadowDialog.getLatestDialog() as BottomSheetDialog
        idleUntil { d.findViewById<ChipGroup>(R.id.chip_group_variants)!!.childCount > 0 }
        return d
    }

    /**
     * Price, MRP and discount badge as shown; a view that is not visible reads as "-", so a hidden
     * badge differs from an empty one.
     */
    fun prices(d: BottomSheetDialog) = listOf(R.id.tv_selected_price, R.id.tv_selected_mrp, R.id.tv_discount_badge)
        .map { id -> d.findViewById<TextView>(id)!!.let { if (it.visibility == View.VISIBLE) it.text.toString() else "-" } }
}

@RunWith(RobolectricTestRunner::class)
class ShopJobsTest {

    /**
     * Calls Backend directly with a bearer token and returns only the HTTP status, to see whether
     * the server still accepts that token.
     */
    private fun status(path: String, token: String) =
        (URL("http://127.0.0.1:${Backend.GATEWAY_PORT}/api/$path").openConnection() as HttpURLConnection)
            .apply { setRequestProperty("Authorization", "Bearer $token") }.responseCode

    @Test
    fun homeListsCategoriesOpensItsTabAndMenuLogsOutOrOffersLogin() {
        val app = freshApp()
        signIn(app, "9876500007")
        // The access token is kept before logout so it can be tried against the server afterwards.
        val access = app.authRepository.getTokenManager().accessToken!!
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rv = main.findViewById<RecyclerView>(R.id.rv_categories)
        // Three categories are served, with Eggs at position 1.
        idleUntil { rv.adapter!!.itemCount == 3 }
        assertEquals("Eggs", Shop.text(Shop.row(rv, 1), R.id.tv_category_name))
        Shop.row(rv, 1).performClick()
        val products = follow(main, ProductsActivity::class.java)
        // The products screen opens on the tab of the tapped category.
        idleUntil(stepMs = 20) { Shop.tab(products) == "Eggs" }

        main.findViewById<View>(R.id.iv_header_logo).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val logout = menu.menu.findItem(R.id.action_logout)
        assertEquals("Logout", logout.title)
        // The shadow's listener is invoked directly, then the confirmation dialog's positive
        // button completes the logout.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        follow(main, LoginActivity::class.java)
        assertFalse(app.authRepository.hasSession())
        // The old token is refused with 401, so logout ends the session on the server as well as
        // locally.
        assertEquals(401, status("auth/me", access))

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.iv_header_logo).performClick()
        val menu2 = ShadowPopupMenu.getLatestPopupMenu()
        // Without a session the same item id, action_logout, is titled Login.
        val login = menu2.menu.findItem(R.id.action_logout)
        assertEquals("Login", login.title)
        shadowOf(menu2).onMenuItemClickListener.onMenuItemClick(login)
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // The location item opens AccessLocationActivity.
        shadowOf(menu2).onMenuItemClickListener.onMenuItemClick(menu2.menu.findItem(R.id.action_location))
        assertEquals(AccessLocationActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun productsShowATabACategoryAndLoadTheNextPageOnScroll() {
        freshApp()
        val (act, rv) = Shop.products("cat-eggs")
        val tabs = act.findViewById<TabLayout>(R.id.tab_categories)
        // Tabs follow the category order, and the screen opens on Eggs because of the id passed
        // in.
        assertEquals(listOf("Chicken", "Eggs", "Ready To Cook"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("Eggs", Shop.tab(act))
        assertEquals(20, rv.adapter!!.itemCount)
        assertEquals("Farm Fresh Eggs 1", Shop.text(Shop.row(rv, 0), R.id.tv_name))
        Backend.stop() // the next page fails, and is asked for again on the next scroll
        // Scrolling to the last loaded row asks for the next page while Backend is down.
        rv.scrollToPosition(19)
        val offline = System.currentTimeMillis() + 1000
        // About one second of wall-clock time passes with Backend stopped, so the request made
        // while it is down has time to fail.
        idleUntil(stepMs = 20) { System.currentTimeMillis() > offline }
        Backend.start()
        Shop.row(rv, 0) // back to the top, so the next scroll is a new one
        rv.scrollToPosition(19)
        // The retried second page adds 4 products, 24 in all.
        idleUntil(stepMs = 20) { rv.adapter!!.itemCount == 24 }
        // Appending keeps the scroll position: the view is still at or past row 19, not back at
        // the top.
        assertTrue((rv.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() >= 19)
        assertEquals("Farm Fresh Eggs 24", Shop.text(Shop.row(rv, 23), R.id.tv_name))
    }

    @Test
    fun variantSheetAddsTwoOfTheChosenVariantAndTheCartCardShowsThem() {
        freshApp()
        val (act, rv) = Shop.products("cat-chicken")
        val sheet = Shop.sheet(rv, 0)
        assertEquals("Chicken Curry Cut", sheet.findViewById<TextView>(R.id.tv_product_name)!!.text.toString())
        val chips = sheet.findViewById<ChipGroup>(R.id.chip_group_variants)!!
        assertEquals(listOf("500 gm", "1 kg"), Shop.chips(chips))
        // 500 gm at 140 against an MRP of 160 saves 20 of 160 = 12.5%, which shows as 12% OFF.
        assertEquals(listOf("₹140", "₹160", "12% OFF"), Shop.prices(sheet))
        chips.getChildAt(1).performClick()
        // 1 kg at 270 against 310 saves 40 of 310 ≈ 12.9%, still shown as 12%, so the percentage
        // is cut down to a whole number rather than rounded.
        assertEquals(listOf("₹270", "₹310", "12% OFF"), Shop.prices(sheet))
        // Plus raises the sheet's quantity from 1 to 2 before the add.
        sheet.findViewById<View>(R.id.btn_plus)!!.performClick()
        sheet.findViewById<View>(R.id.btn_add_to_cart)!!.performClick()
        // Only the chosen 1 kg variant is in the cart, with quantity 2.
        assertEquals(listOf("v-curry-1000" to 2), CartManager.getCartItems(act).map { it.variantId to it.quantity })
        val card = act.findViewById<View>(R.id.inc_cart_card)
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals("Added 2 Items", Shop.text(card, R.id.tvAddedItems))
        // The card's amount is 2 × 270 = 540.
        assertEquals("₹ 540", Shop.text(card, R.id.tvAmount))
        card.performClick()
        assertEquals(CartActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun productDetailFromTheImageShowsVariantsAndAddsTheChosenOne() {
        freshApp()
        val (act, rv) = Shop.products("cat-chicken")
        // Tapping the image, not the Add to Cart button, opens the detail screen.
        Shop.row(rv, 1).findViewById<View>(R.id.iv_product).performClick()
        val detail = follow(act, ProductDetailActivity::class.java)
        val chips = detail.findViewById<ChipGroup>(R.id.chip_group_variants)
        idleUntil { chips.childCount == 2 }
        assertEquals("Chicken Breast Boneless", Shop.text(detail.window.decorView, R.id.tv_product_name))
        assertEquals(listOf("250 gm", "500 gm"), Shop.chips(chips))
        chips.getChildAt(1).performClick()
        // 500 gm at 210 against 240 saves 30 of 240 = 12.5%, shown as 12%.
        assertEquals(listOf("₹210", "₹240", "12% OFF"), listOf(R.id.tv_price, R.id.tv_mrp, R.id.tv_discount).map { Shop.text(detail.window.decorView, it) })
        detail.findViewById<View>(R.id.btn_plus).performClick()
        detail.findViewById<View>(R.id.btn_add_to_cart).performClick()
        assertEquals(listOf("v-boneless-500" to 2), CartManager.getCartItems(detail).map { it.variantId to it.quantity })
        assertEquals("Added 2x Chicken Breast Boneless to cart", ShadowToast.getTextOfLatestToast())
        // After the add the screen's quantity goes back to 1.
        assertEquals("1", Shop.text(detail.window.decorView, R.id.tv_quantity))
    }

    @Test
    fun allCategoriesListThemAndATapOpensThatCategory() {
        freshApp()
        val all = Robolectric.buildActivity(AllCategoriesActivity::class.java).setup().get()
        val rv = all.findViewById<RecyclerView>(R.id.rv_categories)
        idleUntil { rv.adapter!!.itemCount == 3 }
        val row = Shop.row(rv, 2)
        // The Categories heading is drawn in the primary colour on this screen.
        assertEquals(all.getColor(R.color.primary_color), all.findViewById<TextView>(R.id.tv_categories).currentTextColor)
        assertEquals("Ready To Cook", Shop.text(row, R.id.tv_category_title))
        assertEquals("Marinated and ready to cook", Shop.text(row, R.id.tv_category_subtitle))
        row.performClick()
        // The started intent is followed into ProductsActivity, and its shown page is found before
        // the rows are read.
        val (products, list) = Shop.list(follow(all, ProductsActivity::class.java))
        assertEquals("Ready To Cook", Shop.tab(products))
        assertEquals("Chicken Tikka", Shop.text(Shop.row(list, 0), R.id.tv_name))
    }

    @Test
    fun cartChangesQuantitiesPicksASlotAndPays() {
        val app = freshApp()
        signIn(app, "9876500012")
        runBlocking { app.customerRepository.createAddress(CreateAddressRequest(label = "Home", addressLine1 = "1 Park Road",
            city = "Hyderabad", state = "Telangana", pincode = "500001", lat = 17.38, lng = 78.48)) }
        // The cart holds Chicken Curry Cut 500 gm at 140 (MRP 160) × 2, and eggs at 48 (MRP 54) ×
        // 1.
        CartManager.addToCart(app, CartItem("v-curry-500", "v-curry-500", "p-curry-cut", "Chicken Curry Cut", "500 gm", "500 gm", 140.0, 160.0, 2, ""))
        CartManager.addToCart(app, CartItem("v-eggs", "v-eggs", "p-eggs-01", "Farm Fresh Eggs 1", "6 pcs", "6 pcs", 48.0, 54.0, 1, ""))
        val ctl = Robolectric.buildActivity(CartActivity::class.java).setup()
        val cart = ctl.get()
        val v = cart.window.decorView
        val rows = cart.findViewById<android.widget.LinearLayout>(R.id.cart_items_container)
        assertEquals(listOf("Chicken Curry Cut", "Farm Fresh Eggs 1"), rows.children.map { Shop.text(it, R.id.tvItemName) }.toList())
        // Item total adds up MRPs, 2 × 160 + 54 = 374, while To pay adds up prices, 2 × 140 + 48 =
        // 328, and the pay button repeats that figure.
        assertEquals(listOf("₹374", "₹328", "Proceed to Pay ₹328"), listOf(R.id.tvItemTotal, R.id.tvToPay, R.id.btnPay).map { Shop.text(v, it) })
        rows.getChildAt(1).findViewById<View>(R.id.btnPlus).performClick()
        assertEquals("2", Shop.text(rows.getChildAt(1), R.id.tvQty))
        rows.getChildAt(0).findViewById<View>(R.id.btnMinus).performClick()
        // Eggs at 2 and curry at 1 give MRPs of 160 + 2 × 54 = 268 and prices of 140 + 2 × 48 =
        // 236, and the eggs row shows 2 × 48 = 96.
        assertEquals(listOf("₹268", "₹236", "₹96"), listOf(R.id.tvItemTotal, R.id.tvToPay).map { Shop.text(v, it) } +
            Shop.text(rows.getChildAt(1), R.id.tvItemPrice).trim())

        val summary = cart.findViewById<TextView>(R.id.tv_slot_summary)
        // With nothing chosen, the cart proposes tomorrow's first slot.
        idleUntil { summary.text.endsWith("• 7:00 AM – 9:00 AM") }
        assertTrue(summary.text.startsWith("Tomorrow, "))
        // The address line joins the default address's first line and its city with " | ".
        assertEquals("1 Park Road | Hyderabad", Shop.text(v, R.id.tvAddress))
        cart.findViewById<View>(R.id.card_delivery_slot).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val slots = sheet.findViewById<ChipGroup>(R.id.sheet_chip_group_slots)!!
        // Today is chosen before tomorrow's slots are in: only today's list shows.
        sheet.findViewById<ChipGroup>(R.id.sheet_chip_group_dates)!!.getChildAt(0).performClick()
        // Today's slots are in and the first of them is checked.
        idleUntil { slots.childCount >= 4 && (slots.getChildAt(0) as Chip).isChecked }
        Thread.sleep(300) // a fetch for tomorrow left running would have answered by now
        // The condition is already true, so work queued during the sleep gets one pass before the
        // chips are read.
        idleUntil { true }
        // Still today's four slots: a late answer for tomorrow must not replace the list for the
        // date now chosen.
        assertEquals(listOf("7:00 AM – 9:00 AM", "10:00 AM – 12:00 PM", "2:00 PM – 4:00 PM", "6:00 PM – 8:00 PM"), Shop.chips(slots))
        slots.getChildAt(3).performClick()
        sheet.findViewById<View>(R.id.sheet_btn_done)!!.performClick()
        // A slot for today is marked as same-day delivery in the summary.
        assertTrue(summary.text.toString(), summary.text.endsWith("— Same Day Delivery • 6:00 PM – 8:00 PM"))
        cart.findViewById<View>(R.id.btnPay).performClick()
        val pay = shadowOf(cart).nextStartedActivity
        assertEquals(CheckoutActivity::class.java.name, pay.component!!.className)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The slot id joins the slot's period with today's date in yyyy-MM-dd, and the pincode is
        // the delivery address's.
        assertEquals("EVENING_$today" to "500001", pay.getStringExtra("slot_id") to pay.getStringExtra("pincode"))

        // A new default address in an unserviced pincode drops the slot picked for the old one.
        runBlocking { app.customerRepository.createAddress(CreateAddressRequest(label = "Work", addressLine1 = "9 Hill Road",
            city = "Pune", state = "Maharashtra", pincode = "411001", lat = 18.5, lng = 73.8, isDefault = true)) }
        // Pausing and resuming the cart makes it reload the default address and drop a slot that
        // no longer applies.
        ctl.pause().resume()
        idleUntil { Shop.text(v, R.id.tvAddress) == "9 Hill Road | Pune" && summary.text == "Select slot" }
        cart.findViewById<View>(R.id.btnPay).performClick()
        // Pay still opens checkout, now with no slot id and the new pincode.
        assertEquals(null to "411001", shadowOf(cart).nextStartedActivity.let { it.getStringExtra("slot_id") to it.getStringExtra("pincode") })

        // Curry is at 1, so this press removes it and the eggs row moves to index 0 at quantity 2;
        // the next press leaves 1.
        rows.getChildAt(0).findViewById<View>(R.id.btnMinus).performClick()
        rows.getChildAt(0).findViewById<View>(R.id.btnMinus).performClick()
        assertFalse(cart.isFinishing)
        // The last item reaches zero, the cart is empty and the screen finishes with a toast.
        rows.getChildAt(0).findViewById<View>(R.id.btnMinus).performClick()
        assertTrue(cart.isFinishing)
        assertEquals("Your cart is empty", ShadowToast.getTextOfLatestToast())
    }
}
