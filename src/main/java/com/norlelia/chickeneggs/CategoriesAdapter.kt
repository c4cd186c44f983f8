/*
 * Binds CategoryUI items into colored category cards that slide in as they first appear. Each bind
 * sets the card's title, its background from the item's bgColor string and its image. The image is
 * loaded through Coil with memory and disk caching when a URL is present, or set from the item's
 * drawable otherwise. lastPosition records the highest position animated so far, so each position
 * animates only the first time it is reached. updateItems resets it so a newly loaded list
 * animates again from the top.
 */
package com.norlelia.chickeneggs

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.clear
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.norlelia.chickeneggs.utils.toInitialCaps

class CategoriesAdapter(
    items: List<CategoryUI> = emptyList(),
    private val onItemClick: (CategoryUI) -> Unit = {}
) : RecyclerView.Adapter<CategoriesAdapter.VH>() {
    private var items = items.toMutableList()
    // -1 means nothing has been animated yet, so position 0 passes the position > lastPosition
    // test on the first bind.
    private var lastPosition = -1

    fun updateItems(newItems: List<CategoryUI>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
        // This reset comes after the data swap so that every row of the new list animates in
        // again.
        lastPosition = -1
    }

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val card: CardView = v.findViewById(R.id.cv_category)
        val img: ImageView = v.findViewById(R.id.iv_category)
        val name: TextView = v.findViewById(R.id.tv_category_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category_card, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.name.text = toInitialCaps(item.title)
        if (!item.imageUrl.isNullOrBlank()) {
            val imageLoader = Coil.imageLoader(holder.img.context)
            val request = ImageRequest.Builder(holder.img.context)
                .data(item.imageUrl)
                .target(holder.img)
                .crossfade(200)
                .placeholder(item.imageRes)
                .error(item.imageRes)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .size(420, 540)
                .build()
            imageLoader.enqueue(request)
        } else {
            // A recycled row may still have another category's image loading into it.
            holder.img.clear()
            holder.img.setImageResource(item.imageRes)
        }
        // bgColor must be a string Color.parseColor accepts, such as "#RRGGBB"; any other text
        // makes parseColor throw and the bind fails.
        holder.card.setCardBackgroundColor(Color.parseColor(item.bgColor))
        holder.itemView.setOnClickListener { onItemClick(item) }

        setAnimation(holder.itemView, position)
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // Only positions beyond the furthest one already animated animate. For example, after rows
        // 0 to 9 have animated, scrolling back to row 3 shows it at once with no slide.
        if (position > lastPosition) {
            // The row starts 300 px to the right and fully transparent, then moves to its place
            // and fades in over 400 ms. Its start delay is position times 50 ms, so row 4 waits
            // 200 ms and row 20 waits 1000 ms.
            viewToAnimate.translationX = 300f
            viewToAnimate.alpha = 0f
            viewToAnimate.animate()
                .translationX(0f)
                .alpha(1f)
                .setDuration(400)
                .setInterpolator(DecelerateInterpolator())
                .setStartDelay((position * 50).toLong())
                .start()
            // Raising the mark here is what stops this position from animating again until
            // updateItems resets it.
            lastPosition = position
        }
    }

    override fun onViewDetachedFromWindow(holder: VH) {
        super.onViewDetachedFromWindow(holder)
        holder.itemView.clearAnimation()
    }

    override fun getItemCount(): Int = items.size
}
