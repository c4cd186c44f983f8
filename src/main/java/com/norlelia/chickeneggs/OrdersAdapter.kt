/*
 * Shows one card per order in a RecyclerView and fills it from that order's status, payment and
 * delivery fields. The adapter inflates each card, and each holder's bind writes text, colors and
 * chips using OrderColors and DateUtils. It shows the delivery slot and address only when the
 * order has them, and shows at most one of the retry-payment and track buttons. The card, details,
 * track and retry clicks all hand the bound order to the callbacks given to the constructor.
 * Holders are reused across orders, so bind must set every visibility and listener it relies on.
 */
package com.norlelia.chickeneggs

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.norlelia.chickeneggs.data.api.Order
import com.norlelia.chickeneggs.data.api.OrderStatus
import com.norlelia.chickeneggs.data.api.PaymentStatus
import com.norlelia.chickeneggs.utils.DateUtils
import com.norlelia.chickeneggs.utils.OrderColors

/**
 * ListAdapter keeps the current list and compares a new list against it with OrderDiffCallback, so
 * only changed or moved rows are rebound.
 */
class OrdersAdapter(
    private val onOrderClick: (Order) -> Unit,
    private val onTrackClick: (Order) -> Unit,  // Track button for trackable orders
    private val onRetryPaymentClick: (Order) -> Unit  // Retry payment button
) : ListAdapter<Order, OrdersAdapter.OrderViewHolder>(OrderDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_order, parent, false)
        // attachToRoot is false because the RecyclerView adds the view itself; the parent is
        // passed only so the layout params resolve.
        return OrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Inner so bind can reach the adapter's three callbacks.
     */
    inner class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // Views
        private val statusBar: View = itemView.findViewById(R.id.status_bar)
        private val textStatusIcon: TextView = itemView.findViewById(R.id.text_status_icon)
        private val textOrderId: TextView = itemView.findViewById(R.id.text_order_id)
        private val textOrderDate: TextView = itemView.findViewById(R.id.text_order_date)
        private val textAmount: TextView = itemView.findViewById(R.id.text_amount)
        private val chipStatus: TextView = itemView.findViewById(R.id.chip_status)
        private val chipPaymentStatus: Chip = itemView.findViewById(R.id.chip_payment_status)

        // Delivery Info Views
        private val layoutDeliveryInfo: View? = itemView.findViewById(R.id.layout_delivery_info)
        private val textDeliveryInfo: TextView? = itemView.findViewById(R.id.text_delivery_info)
        private val layoutAddress: View? = itemView.findViewById(R.id.layout_address)
        private val textAddress: TextView? = itemView.findViewById(R.id.text_address)

        // Items Section Views
        private val itemsSection: View? = itemView.findViewById(R.id.items_section)

        // Action Buttons
        private val buttonViewDetails: MaterialButton = itemView.findViewById(R.id.button_view_details)
        private val buttonTrack: MaterialButton? = itemView.findViewById(R.id.button_track)
        private val buttonRetryPayment: MaterialButton? = itemView.findViewById(R.id.button_retry_payment)

        /**
         * Shows only the first 8 characters of orderId, so "abcdef123456" becomes "Order
         * #abcdef12". The amount is printed with two decimals, so 120.5 becomes "₹120.50".
         */
        fun bind(order: Order) {
            val context = itemView.context

            // Order ID and Date
            textOrderId.text = "Order #${order.orderId.take(8)}"
            textOrderDate.text = DateUtils.formatDate(order.createdAt)

            // Amount
            textAmount.text = "₹${String.format("%.2f", order.totalAmount)}"

            // Status Bar Color
            statusBar.setBackgroundColor(context.getColor(OrderColors.getStatusColor(order.status)))

            // Status Icon
            textStatusIcon.text = when (order.status) {
                // DELIVERED and CONFIRMED share the same icon; the chip text below tells them
                // apart.
                OrderStatus.DELIVERED -> "✓"
                OrderStatus.CANCELLED -> "✕"
                OrderStatus.PREPARING -> "👨‍🍳"
                OrderStatus.OUT_FOR_DELIVERY -> "🚚"
                OrderStatus.CONFIRMED -> "✓"
                OrderStatus.CREATED -> "⏱"
            }
            // The bar, the icon and the chip text all use the same status color.
            textStatusIcon.setTextColor(context.getColor(OrderColors.getStatusColor(order.status)))

            // Status Chip
            chipStatus.text = OrderColors.getStatusDisplayName(order.status)
            chipStatus.setTextColor(context.getColor(OrderColors.getStatusColor(order.status)))

            // Payment Status Chip
            chipPaymentStatus.text = order.paymentStatus.name
            // The chip text is the raw enum name, and only its background takes the payment color.
            chipPaymentStatus.setChipBackgroundColorResource(
                OrderColors.getPaymentStatusColor(order.paymentStatus)
            )

            // Delivery Slot Info
            if (order.deliveryDate != null && order.deliverySlotName != null) {
                // The slot row needs both fields, so a date without a slot name hides the whole
                // row.
                val formattedDate = DateUtils.formatDeliveryDate(order.deliveryDate)
                textDeliveryInfo?.text = "$formattedDate, ${order.deliverySlotName}"
                layoutDeliveryInfo?.visibility = View.VISIBLE
            } else {
                // Setting GONE explicitly matters because a recycled holder may still show the
                // previous order's slot.
                layoutDeliveryInfo?.visibility = View.GONE
            }

            // Delivery Address
            order.deliveryAddressSummary?.let {
                textAddress?.text = it
                layoutAddress?.visibility = View.VISIBLE
            } ?: run {
                layoutAddress?.visibility = View.GONE
            }

            // Items section is always hidden
            itemsSection?.visibility = View.GONE

            // Check if order is trackable
            val isTrackable = (order.status == OrderStatus.CREATED ||
                order.status == OrderStatus.CONFIRMED ||
                order.status == OrderStatus.PREPARING ||
                order.status == OrderStatus.OUT_FOR_DELIVERY) && (order.paymentStatus == PaymentStatus.PAID)

            // Set click listeners
            buttonTrack?.setOnClickListener {
                // The listener is set on every bind, but whether the button is visible is decided
                // further down.
                onTrackClick(order)
            }

            buttonViewDetails.setOnClickListener {
                Log.e("OrdersAdapter", "==========================================")
                Log.e("OrdersAdapter", "View Details button clicked!")
                Log.e("OrdersAdapter", "Order ID: ${order.orderId}")
                Log.e("OrdersAdapter", "Calling onOrderClick callback...")
                Log.e("OrdersAdapter", "==========================================")
                onOrderClick(order)
            }

            // Retry Payment button
            val needsPaymentRetry = OrderColors.canRetryPayment(order.status, order.paymentStatus, order.paymentMode)
            // Retry takes priority over tracking. For example, a CREATED order with PAID payment
            // for which canRetryPayment returns false reaches the isTrackable branch and shows
            // Track. The same order with any other payment status shows neither button unless
            // retry applies.
            if (needsPaymentRetry) {
                buttonRetryPayment?.visibility = View.VISIBLE
                // This listener is only replaced in this branch, so a hidden retry button may keep
                // an older order's listener. It cannot be clicked while GONE.
                buttonRetryPayment?.setOnClickListener {
                    onRetryPaymentClick(order)
                }
                // Hide other buttons when showing retry payment
                buttonTrack?.visibility = View.GONE
            } else if (isTrackable) {
                // Show track button for trackable orders
                buttonRetryPayment?.visibility = View.GONE
                buttonTrack?.visibility = View.VISIBLE
            } else {
                // Hide all action buttons for non-trackable orders
                buttonRetryPayment?.visibility = View.GONE
                buttonTrack?.visibility = View.GONE
            }

            // Click entire card
            itemView.setOnClickListener {
                // Tapping anywhere on the card does the same thing as the details button, but
                // without the log lines.
                onOrderClick(order)
            }
        }
    }

    private class OrderDiffCallback : DiffUtil.ItemCallback<Order>() {
        override fun areItemsTheSame(oldItem: Order, newItem: Order): Boolean {
            // Rows are matched by orderId, so a changed order with the same id is updated in place
            // instead of being removed and added again.
            return oldItem.orderId == newItem.orderId
        }

        override fun areContentsTheSame(oldItem: Order, newItem: Order): Boolean {
            // This relies on Order's equals; if it returns false, the row is rebound.
            return oldItem == newItem
        }
    }
}
