/*
 * Backs the full category list with a private mutable copy of CategoryItem rows. updateItems
 * replaces the whole copy and redraws every row. Binding a row sets its title and subtitle and
 * loads its image. When the row has an image URL, Coil loads it with the row's drawable as the
 * placeholder and error image; otherwise the drawable is set directly. A row tap passes the bound
 * item to onItemClick.
 */
package com.norlelia.chickeneggs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.norlelia.chickeneggs.utils.toInitialCaps

class AllCategoriesAdapter(
    categories: List<CategoryItem> = emptyList(),
    private val onItemClick: (CategoryItem) -> Unit = {}
) : RecyclerView.Adapter<AllCategoriesAdapter.CategoryViewHolder>() {

    // toMutableList makes a new list, so clear and addAll in updateItems never change the list the
    // caller passed in.
    private var categories = categories.toMutableList()

    fun updateItems(newItems: List<CategoryItem>) {
        categories.clear()
        categories.addAll(newItems)
        // Every row is rebound with no diffing, so the whole list refreshes even when only one
        // item changed.
        notifyDataSetChanged()
    }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cvImage: CardView = itemView.findViewById(R.id.cv_image)
        val ivCategory: ImageView = itemView.findViewById(R.id.iv_category)
        val tvCategoryTitle: TextView = itemView.findViewById(R.id.tv_category_title)
        val tvCategorySubtitle: TextView = itemView.findViewById(R.id.tv_category_subtitle)
        val ivChevron: ImageView = itemView.findViewById(R.id.iv_chevron)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_all_category, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        // Load image with Coil
        if (category.imageUrl != null && category.imageUrl.isNotEmpty()) {
            val imageLoader = Coil.imageLoader(holder.ivCategory.context)
            val request = ImageRequest.Builder(holder.ivCategory.context)
                .data(category.imageUrl)
                .target(holder.ivCategory)
                .crossfade(true)
                .placeholder(category.imageResId)
                .error(category.imageResId)
                .build()
            imageLoader.enqueue(request)
        } else {
            holder.ivCategory.setImageResource(category.imageResId)
        }
        holder.tvCategoryTitle.text = toInitialCaps(category.title)
        holder.tvCategorySubtitle.text = category.subtitle
        // The listener is set again on every bind, so a recycled row always reports the item it
        // currently shows.
        holder.itemView.setOnClickListener { onItemClick(category) }
    }

    override fun getItemCount(): Int = categories.size
}
