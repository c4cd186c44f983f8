/*
 * Keeps the cart as a single JSON list of CartItem in private SharedPreferences and offers edits
 * and totals over it. Each change reads the whole list through getCartItems, alters a copy, and
 * writes the whole list back through saveCartItems. Nothing is cached in memory, so each call
 * works from the stored state. Items are matched by variantId. The increment and decrement helpers
 * go through updateQuantity, which drops an entry whose quantity falls to zero or below.
 */
package com.norlelia.chickeneggs.data.cart

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Cart manager for local cart storage using SharedPreferences
 */
object CartManager {
    private const val TAG = "CartManager"
    private const val PREFS_NAME = "norlelia_cart"
    private const val KEY_CART_ITEMS = "cart_items"
    
    private val gson = Gson()

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Get all cart items
     */
    fun getCartItems(context: Context): List<CartItem> {
        // A missing key means no cart was ever saved, so an empty list is returned without
        // parsing.
        val json = getPrefs(context).getString(KEY_CART_ITEMS, null) ?: return emptyList()
        // The TypeToken keeps the generic element type so Gson builds CartItem objects for the
        // list elements.
        val type = object : TypeToken<List<CartItem>>() {}.type
        return try {
            // A stored JSON null makes fromJson return null, which is why this falls back to an
            // empty list. Malformed JSON is logged and treated as an empty cart, and the next save
            // overwrites it.
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing cart items", e)
            emptyList()
        }
    }

    /**
     * Save cart items to storage
     */
    private fun saveCartItems(context: Context, items: List<CartItem>) {
        val json = gson.toJson(items)
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // a following getCartItems sees this list.
        getPrefs(context).edit().putString(KEY_CART_ITEMS, json).apply()
        Log.d(TAG, "Cart saved: ${items.size} items")
    }

    /**
     * Add item to cart or update quantity if exists
     */
    fun addToCart(context: Context, item: CartItem) {
        val currentItems = getCartItems(context).toMutableList()
        // The match uses variantId only, so when a match exists the incoming item's other fields,
        // such as price, are dropped. For example, a stored quantity of 2 plus an incoming 3
        // becomes 5.
        val existingIndex = currentItems.indexOfFirst { it.variantId == item.variantId }
        
        if (existingIndex >= 0) {
            // Update quantity if item exists
            val existingItem = currentItems[existingIndex]
            currentItems[existingIndex] = existingItem.copy(
                quantity = existingItem.quantity + item.quantity
            )
            Log.d(TAG, "Updated quantity for ${item.productName}: ${existingItem.quantity} -> ${existingItem.quantity + item.quantity}")
        } else {
            // Add new item
            currentItems.add(item)
            Log.d(TAG, "Added new item to cart: ${item.productName} (${item.variantName})")
        }
        
        saveCartItems(context, currentItems)
    }

    /**
     * Update quantity of a cart item
     */
    fun updateQuantity(context: Context, variantId: String, newQuantity: Int) {
        val currentItems = getCartItems(context).toMutableList()
        val index = currentItems.indexOfFirst { it.variantId == variantId }
        
        // An unknown variantId changes nothing and skips the save.
        if (index >= 0) {
            // A quantity of zero or less removes the entry, so decrementing from 1 deletes it.
            if (newQuantity <= 0) {
                currentItems.removeAt(index)
                Log.d(TAG, "Removed item from cart: $variantId")
            } else {
                currentItems[index] = currentItems[index].copy(quantity = newQuantity)
                Log.d(TAG, "Updated quantity for $variantId: $newQuantity")
            }
            saveCartItems(context, currentItems)
        }
    }

    /**
     * Increment quantity of a cart item
     */
    fun incrementQuantity(context: Context, variantId: String) {
        // The list is read here and again inside updateQuantity; the new quantity is computed from
        // this first read.
        val currentItems = getCartItems(context)
        val item = currentItems.find { it.variantId == variantId }
        
        if (item != null) {
            updateQuantity(context, variantId, item.quantity + 1)
        }
    }

    /**
     * Decrement quantity of a cart item
     */
    fun decrementQuantity(context: Context, variantId: String) {
        val currentItems = getCartItems(context)
        val item = currentItems.find { it.variantId == variantId }
        
        if (item != null) {
            updateQuantity(context, variantId, item.quantity - 1)
        }
    }

    /**
     * Remove item from cart
     */
    fun removeFromCart(context: Context, variantId: String) {
        // Drops every entry with this variantId and saves even when none matched.
        val currentItems = getCartItems(context).filter { it.variantId != variantId }
        saveCartItems(context, currentItems)
        Log.d(TAG, "Removed item from cart: $variantId")
    }

    /**
     * Clear all cart items
     */
    fun clearCart(context: Context) {
        saveCartItems(context, emptyList())
        Log.d(TAG, "Cart cleared")
    }

    /**
     * Get total cart count (sum of quantities)
     */
    fun getCartCount(context: Context): Int {
        // Counts units, not lines: two items with quantities 2 and 3 give 5.
        return getCartItems(context).sumOf { it.quantity }
    }

    /**
     * Get total cart value
     */
    fun getCartTotal(context: Context): Double {
        return getCartItems(context).sumOf { it.subtotal }
    }

    /**
     * Get total savings from cart items
     */
    fun getTotalSavings(context: Context): Double {
        return getCartItems(context).sumOf { it.savings }
    }

    /**
     * Get MRP total (before discounts)
     */
    fun getMrpTotal(context: Context): Double {
        // For example, mrp 50 with quantity 2 adds 100. Apart from floating-point rounding, this
        // total minus getCartTotal equals getTotalSavings.
        return getCartItems(context).sumOf { it.mrp * it.quantity }
    }
}
