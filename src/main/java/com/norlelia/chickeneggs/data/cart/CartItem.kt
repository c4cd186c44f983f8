/*
 * Holds one stored cart line and derives its subtotal, savings and discount from price, mrp and
 * quantity.
 */
package com.norlelia.chickeneggs.data.cart

/**
 * Cart item model for local storage
 */
data class CartItem(
    val id: String,
    val variantId: String,
    val productId: String,
    val productName: String,
    val variantName: String,
    val weightLabel: String,
    val price: Double,
    val mrp: Double,
    val quantity: Int,
    val imageUrl: String
) {
    val subtotal: Double get() = price * quantity
    val savings: Double get() = (mrp - price) * quantity
    /**
     * For example, mrp 50 and price 40 give 20.0; when price is not below mrp the result is 0.0.
     */
    val discountPercent: Double get() = if (mrp > price) ((mrp - price) / mrp * 100) else 0.0
}
