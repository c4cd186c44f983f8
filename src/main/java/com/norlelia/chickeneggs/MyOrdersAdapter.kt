/*
 * Shows a flat list of OrderListItem values as two kinds of row: section headers and order cards.
 * getItemViewType maps each item's subtype to an int. onCreateViewHolder inflates the layout for
 * that int. onBindViewHolder then casts the recycled holder back, relying on that pairing. For
 * order rows, the order's data decides which item lines, which ratings block and which action
 * button are shown. Button taps call the lambdas given to the constructor, passing the row's
 * MyOrderItem.
 */
package com.norlelia.chickeneggs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Both callbacks default to lambdas that do nothing, so a caller can pass only the one it needs.
 * Each receives the MyOrderItem bound to the tapped row.
 */
class MyOrdersAdapter(
    private val items: List<OrderListItem>,
    private val onReorderClick: (MyOrderItem) -> Unit = {},
    private val onTrackOrderClick: (MyOrderItem) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // These values only need to differ from each other. They link getItemViewType to
    // onCreateViewHolder and are not stored anywhere else.
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ORDER = 1
    }

    override fun getItemViewType(position: Int): Int {
        // The when has no else branch and is used as a value, so every subtype of OrderListItem
        // must have a branch here. Adding a subtype means adding its view type too.
        return when (items[position]) {
            is OrderListItem.Header -> TYPE_HEADER
            is OrderListItem.Order -> TYPE_ORDER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_order_section_header, parent, false)
                HeaderViewHolder(view)
            }
            TYPE_ORDER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_my_order, parent, false)
                OrderViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unknown view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is OrderListItem.Header -> {
                // This cast holds only because Header maps to TYPE_HEADER, which inflates a
                // HeaderViewHolder. Changing one side without the other throws ClassCastException
                // here.
                val headerHolder = holder as HeaderViewHolder
                headerHolder.tvSectionTitle.text = item.title
                // The divider appears only when the title exactly equals "Previous Orders"; every
                // other header hides it. Both states are set because a recycled holder may still
                // show the last header's divider.
                headerHolder.vSectionDivider.visibility =
                    if (item.title == "Previous Orders") View.VISIBLE else View.GONE
            }
            is OrderListItem.Order -> {
                val orderHolder = holder as OrderViewHolder
                val order = item.order
                orderHolder.ivRestaurant.setImageResource(order.restaurantImage)
                orderHolder.tvRestaurantName.text = order.restaurantName
                orderHolder.tvLocation.text = order.location
                orderHolder.tvStatus.text = order.status
                // statusColor is a color resource id, resolved against the row's own context.
                orderHolder.tvStatus.setTextColor(
                    ContextCompat.getColor(holder.itemView.context, order.statusColor)
                )

                // Show item details based on number of items
                if (order.items.isEmpty()) {
                    // Hide all item views when no items
                    orderHolder.tvItem1.visibility = View.GONE
                    orderHolder.tvItem2.visibility = View.GONE
                    orderHolder.tvMoreItems.visibility = View.GONE
                } else when (order.items.size) {
                    // Each branch sets the visibility of all three item views, so a holder reused
                    // from an order with a different number of items never keeps stale lines.
                    1 -> {
                        // Show only first item
                        orderHolder.tvItem1.text = order.items[0]
                        orderHolder.tvItem1.visibility = View.VISIBLE
                        orderHolder.tvItem2.visibility = View.GONE
                        orderHolder.tvMoreItems.visibility = View.GONE
                    }
                    2 -> {
                        // Show both items
                        orderHolder.tvItem1.text = order.items[0]
                        orderHolder.tvItem2.text = order.items[1]
                        orderHolder.tvItem1.visibility = View.VISIBLE
                        orderHolder.tvItem2.visibility = View.VISIBLE
                        orderHolder.tvMoreItems.visibility = View.GONE
                    }
                    else -> {
                        // Show first 2 items and "& X more"
                        orderHolder.tvItem1.text = order.items[0]
                        orderHolder.tvItem2.text = order.items[1]
                        // The count comes from totalItems, not items.size. For example, three item
                        // names with totalItems 5 show the first two names and "& 3 more".
                        val remainingCount = order.totalItems - 2
                        orderHolder.tvMoreItems.text = "& $remainingCount more"
                        orderHolder.tvItem1.visibility = View.VISIBLE
                        orderHolder.tvItem2.visibility = View.VISIBLE
                        orderHolder.tvMoreItems.visibility = View.VISIBLE
                    }
                }

                // Footer with ordered date and bill total
                orderHolder.tvOrderFooter.text = "Ordered: ${order.orderDate}  •  Bill Total: ${order.billTotal}"

                // Ratings block should only appear for past, non-cancelled orders that have non-zero ratings.
                val hasValidRatings = !order.isCurrentOrder &&
                    order.status != "Cancelled" &&
                    order.foodRating > 0 &&
                    order.deliveryRating > 0

                // Both ratings must be above zero. With food 4 and delivery 0, the block is hidden
                // even for a past, delivered order.
                if (hasValidRatings) {
                    orderHolder.tvFoodRating.text = order.foodRating.toString()
                    orderHolder.tvDeliveryRating.text = order.deliveryRating.toString()
                    orderHolder.llRatings.visibility = View.VISIBLE
                } else {
                    orderHolder.llRatings.visibility = View.GONE
                }

                // Show/Hide appropriate button based on order status
                if (order.isCurrentOrder) {
                    // Show "Track Order" for current orders
                    orderHolder.btnTrackOrder.visibility = View.VISIBLE
                    orderHolder.btnReorder.visibility = View.GONE
                    // The listener is set again on every bind, so the lambda captures this row's
                    // order rather than one from an earlier use of the holder.
                    orderHolder.btnTrackOrder.setOnClickListener { onTrackOrderClick(order) }
                } else {
                    // Show "Reorder" for past orders
                    orderHolder.btnTrackOrder.visibility = View.GONE
                    orderHolder.btnReorder.visibility = View.VISIBLE
                    // Only the visible button gets a fresh listener. The hidden one keeps whatever
                    // listener it had before, but it is GONE and cannot be tapped.
                    orderHolder.btnReorder.setOnClickListener { onReorderClick(order) }
                }
            }
        }
    }

    // Headers count as rows, so this is order rows plus section headers.
    override fun getItemCount(): Int = items.size

    // Holds the header's title and divider views, looked up once when the holder is created.
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvSectionTitle: TextView = itemView.findViewById(R.id.tv_section_title)
        val vSectionDivider: View = itemView.findViewById(R.id.v_section_divider)
    }

    // Every child view is found once in the constructor, so inflating item_my_order without any of
    // these ids fails as soon as the holder is created.
    class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivRestaurant: ImageView = itemView.findViewById(R.id.iv_restaurant)
        val tvRestaurantName: TextView = itemView.findViewById(R.id.tv_restaurant_name)
        val tvLocation: TextView = itemView.findViewById(R.id.tv_location)
        val tvStatus: TextView = itemView.findViewById(R.id.tv_status)
        val tvItem1: TextView = itemView.findViewById(R.id.tv_item1)
        val tvItem2: TextView = itemView.findViewById(R.id.tv_item2)
        val tvMoreItems: TextView = itemView.findViewById(R.id.tv_more_items)
        val tvOrderFooter: TextView = itemView.findViewById(R.id.tv_order_footer)
        val btnReorder: TextView = itemView.findViewById(R.id.btn_reorder)
        val btnTrackOrder: TextView = itemView.findViewById(R.id.btn_track_order)
        val tvFoodRating: TextView = itemView.findViewById(R.id.tv_food_rating)
        val tvDeliveryRating: TextView = itemView.findViewById(R.id.tv_delivery_rating)
        val ivFoodRating: ImageView = itemView.findViewById(R.id.iv_food_rating)
        val ivDeliveryRating: ImageView = itemView.findViewById(R.id.iv_delivery_rating)
        val llRatings: View = itemView.findViewById(R.id.ll_ratings)
    }
}
