/*
 * Creates one ProductFragment per category, in list order, from the category's id and name; the
 * page count equals the list size.
 */
package com.norlelia.chickeneggs

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.norlelia.chickeneggs.data.api.CatalogCategory

class ProductsPagerAdapter(
    fa: FragmentActivity,
    private val categories: List<CatalogCategory>
) : FragmentStateAdapter(fa) {

    override fun getItemCount(): Int = categories.size

    override fun createFragment(position: Int): Fragment {
        val category = categories[position]
        return ProductFragment.newInstance(category.id, category.name)
    }
}
