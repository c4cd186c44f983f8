/*
 * Binds saved address items to RecyclerView rows and forwards row taps and taps on the more icon
 * to the caller's callbacks, which do nothing by default. updateList replaces the whole list and
 * redraws every row.
 */
package com.norlelia.chickeneggs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SavedAddressAdapter(
    private var addresses: List<SavedAddressItem>,
    private val onItemClick: (SavedAddressItem) -> Unit = {},
    private val onMoreClick: (SavedAddressItem, View) -> Unit = { _, _ -> }
) : RecyclerView.Adapter<SavedAddressAdapter.AddressViewHolder>() {

    fun updateList(newList: List<SavedAddressItem>) {
        addresses = newList
        // Rebinds all rows with no per-item diffing or animations.
        notifyDataSetChanged()
    }

    class AddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvAddress: TextView = itemView.findViewById(R.id.tv_address)
        val tvDistance: TextView = itemView.findViewById(R.id.tv_distance)
        val tvSelected: TextView = itemView.findViewById(R.id.tv_selected)
        val ivMore: ImageView = itemView.findViewById(R.id.iv_more)
        val vDivider: View = itemView.findViewById(R.id.v_divider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_saved_address, parent, false)
        return AddressViewHolder(view)
    }

    // Every optional view is set in both branches because holders are recycled; a row that hid its
    // distance may be reused for an item that shows one.
    override fun onBindViewHolder(holder: AddressViewHolder, position: Int) {
        val item = addresses[position]

        holder.tvName.text = item.name
        holder.tvAddress.text = item.address

        // Show/Hide distance
        if (item.distance != null) {
            holder.tvDistance.text = item.distance
            holder.tvDistance.visibility = View.VISIBLE
        } else {
            holder.tvDistance.visibility = View.GONE
        }

        // Show/Hide selected indicator
        if (item.isSelected) {
            holder.tvSelected.visibility = View.VISIBLE
        } else {
            holder.tvSelected.visibility = View.GONE
        }

        // Divider visibility
        if (position == addresses.size - 1) {
            holder.vDivider.visibility = View.GONE
        } else {
            holder.vDivider.visibility = View.VISIBLE
        }

        // Listeners are set again on each bind so they capture this item, not the item a recycled
        // holder showed before. The more callback also receives the tapped icon view.
        holder.itemView.setOnClickListener { onItemClick(item) }
        holder.ivMore.setOnClickListener { onMoreClick(item, it) }
    }

    override fun getItemCount(): Int = addresses.size
}
