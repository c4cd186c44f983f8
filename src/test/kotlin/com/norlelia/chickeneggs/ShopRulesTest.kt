/*
 * Checks shop rules under Robolectric: CartManager merging and totals, the text of CartActivity's
 * private slot formatter, and the variant summary, chips and prices of product cards and sheets.
 * Only the card test calls freshApp, so it alone starts from a reset Backend.
 */
package com.norlelia.chickeneggs

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.chip.ChipGroup
import com.norlelia.chickeneggs.data.api.DeliverySlot
import com.norlelia.chickeneggs.data.cart.CartItem
import com.norlelia.chickeneggs.data.cart.CartManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShopRulesTest {

    @Test
    fun cartManagerMergesVariantsAndSumsUnitsTotalsMrpAndSavings() {
        val ctx = RuntimeEnvironment.getApplication()
        fun item(v: String, price: Double, mrp: Double, qty: Int) = CartItem(v, v, "p", "P", v, v, price, mrp, qty, "")
        CartManager.addToCart(ctx, item("a", 80.0, 100.0, 2))
        CartManager.addToCart(ctx, item("b", 30.0, 30.0, 1))
        CartManager.addToCart(ctx, item("a", 80.0, 100.0, 1))
        // Re-adding "a" merges into its line, 2 + 1 = 3, kept in first-added order; the count sums
        // units, 3 + 1 = 4.
        assertEquals(listOf("a" to 3, "b" to 1), CartManager.getCartItems(ctx).map { it.variantId to it.quantity })
        assertEquals(4, CartManager.getCartCount(ctx))
        // 3 × 80 + 30 = 270 paid, 3 × 100 + 30 = 330 at MRP, so 60 saved.
        assertEquals(listOf(270.0, 330.0, 60.0), listOf(CartManager.getCartTotal(ctx), CartManager.getMrpTotal(ctx), CartManager.getTotalSavings(ctx)))
        // An unknown id is expected to change nothing, and decrementing "b" from 1 drops its line
        // instead of keeping a zero.
        CartManager.updateQuantity(ctx, "x", 5)
        CartManager.decrementQuantity(ctx, "b")
        CartManager.incrementQuantity(ctx, "a")
        assertEquals(listOf("a" to 4), CartManager.getCartItems(ctx).map { it.variantId to it.quantity })
        CartManager.updateQuantity(ctx, "a", 0)
        assertEquals(0, CartManager.getCartCount(ctx))
    }

    @Test
    fun slotLabelsTurn24HourTimesInto12HourTextUnlessTheSlotHasALabel() {
        val cart = Robolectric.buildActivity(CartActivity::class.java).get()
        // The formatter is private, hence reflection; building the activity without setup is
        // enough to call an instance method.
        val format = CartActivity::class.java.getDeclaredMethod("formatSlotLabel", DeliverySlot::class.java).apply { isAccessible = true }
        fun label(start: String, end: String, label: String? = null) = format.invoke(cart, DeliverySlot("s", label, start, end, true))
        assertEquals("1:05 PM – 12:30 AM", label("13:05", "00:30"))
        // A blank label counts as none, and the minute in "9:5" is padded to 05.
        assertEquals("12:00 PM – 9:05 AM", label("12:00", "9:5", " "))
        assertEquals("12:00 AM – 11:59 PM", label("", "23:59"))
        assertEquals("Evening", label("18:00", "20:00", "Evening"))
    }

    @Test
    fun cardsSummariseVariantsAndSheetsShowDiscountsTruncated() {
        freshApp()
        val (act, rv) = Shop.products("cat-chicken")
        idleUntil(stepMs = 20) { Shop.row(rv, 2).findViewById<View>(R.id.tv_variants_summary).visibility == View.VISIBLE }
        assertEquals("500 gm    ₹180\n1.5 kg    ₹520", Shop.text(Shop.row(rv, 2), R.id.tv_variants_summary))
        val sheet = Shop.sheet(rv, 2)
        val chips = sheet.findViewById<ChipGroup>(R.id.chip_group_variants)!!
        assertEquals(listOf("500 gm", "1.5 kg"), Shop.chips(chips))
        assertEquals(listOf("₹180", "₹200", "10% OFF"), Shop.prices(sheet))
        chips.getChildAt(1).performClick()
        // (590 − 520) / 590 ≈ 11.86% shows as 11%, so the percentage is truncated, not rounded.
        assertEquals(listOf("₹520", "₹590", "11% OFF"), Shop.prices(sheet))
        sheet.dismiss()
        act.findViewById<ViewPager2>(R.id.vp_products).setCurrentItem(2, false)
        // Equal price and MRP on the third page's first product gives "-" instead of a discount.
        assertEquals(listOf("₹150", "₹150", "-"), Shop.prices(Shop.sheet(Shop.list(act).second, 0)))
    }
}
