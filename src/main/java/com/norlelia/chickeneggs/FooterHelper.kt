/*
 * Styles a shared bottom navigation footer: one call pads its bottom edge for the system bars, and
 * another highlights the current tab. setActiveMenuItem first resets the home, categories, orders
 * and account entries to their inactive icons and black tint. It then restyles the chosen entry
 * with its active icon and the primary colour, so calling it again simply moves the highlight.
 * Entries are looked up by fixed view ids, and a view that cannot be found is skipped rather than
 * causing a failure.
 */
package com.norlelia.chickeneggs

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object FooterHelper {
    
    enum class ActiveMenuItem {
        HOME, CATEGORIES, PRODUCTS, ORDERS, ACCOUNT
    }
    
    fun applyWindowInsets(footerRoot: View) {
        // Apply a minimum safe bottom padding for the footer, while still
        // respecting device insets when they are larger.
        val minBottomDp = 24
        val density = footerRoot.resources.displayMetrics.density
        // For example, on a screen with density 3.0, 24dp becomes 72px; toInt truncates any
        // fraction.
        val minBottomPx = (minBottomDp * density).toInt()

        ViewCompat.setOnApplyWindowInsetsListener(footerRoot) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Choose the larger between actual system bottom inset and our min value
            val bottom = maxOf(systemBars.bottom, minBottomPx)
            // Left, top and right padding are set to zero, replacing any padding from the layout.
            v.setPadding(0, 0, 0, bottom)
            // Insets are returned unconsumed, so other views still receive them.
            insets
        }
        // Request insets dispatch so padding is applied immediately
        ViewCompat.requestApplyInsets(footerRoot)
    }
    
    fun setActiveMenuItem(rootView: View, activeItem: ActiveMenuItem) {
        // Set all items to inactive state first
        setMenuItemState(rootView, R.id.ll_home, R.id.iv_home, R.id.tv_home, R.drawable.ic_home_outline_inactive, false)
        setMenuItemState(rootView, R.id.ll_categories, R.id.iv_categories, R.id.tv_categories, R.drawable.ic_categories_outline_inactive, false)
        setMenuItemState(rootView, R.id.ll_orders, R.id.iv_orders, R.id.tv_orders, R.drawable.ic_bag2, false)
        setMenuItemState(rootView, R.id.ll_account, R.id.iv_account, R.id.tv_account, R.drawable.ic_account_outline, false)
        
        // Set active item to active state
        when (activeItem) {
            ActiveMenuItem.HOME -> setMenuItemState(rootView, R.id.ll_home, R.id.iv_home, R.id.tv_home, R.drawable.ic_home_outline, true)
            ActiveMenuItem.CATEGORIES -> setMenuItemState(rootView, R.id.ll_categories, R.id.iv_categories, R.id.tv_categories, R.drawable.ic_categories_outline, true)
            ActiveMenuItem.ORDERS -> setMenuItemState(rootView, R.id.ll_orders, R.id.iv_orders, R.id.tv_orders, R.drawable.ic_bag2_active, true)
            ActiveMenuItem.ACCOUNT -> setMenuItemState(rootView, R.id.ll_account, R.id.iv_account, R.id.tv_account, R.drawable.ic_account_outline_active, true)
            // PRODUCTS leaves all four entries in the inactive state set above.
            ActiveMenuItem.PRODUCTS -> { /* No active state for products */ }
        }
    }
    
    private fun setMenuItemState(rootView: View, containerId: Int, iconId: Int, textId: Int, iconDrawable: Int, isActive: Boolean) {
        val container = rootView.findViewById<View>(containerId)
        // Icon and label are searched inside the container, so a missing container leaves both
        // null and the entry untouched.
        val icon = container?.findViewById<ImageView>(iconId)
        val text = container?.findViewById<TextView>(textId)
        
        icon?.setImageResource(iconDrawable)
        // Make text bold by default
        text?.setTypeface(null, Typeface.BOLD)

        // Every label is bold, so active and inactive entries differ only in icon drawable and in
        // the tint of label and icon.
        if (isActive) {
            text?.setTextColor(ContextCompat.getColor(rootView.context, R.color.primary_color))
            icon?.setColorFilter(ContextCompat.getColor(rootView.context, R.color.primary_color))
        } else {
            text?.setTextColor(ContextCompat.getColor(rootView.context, android.R.color.black))
            icon?.setColorFilter(ContextCompat.getColor(rootView.context, android.R.color.black))
        }
    }
}
