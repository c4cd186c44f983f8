/*
 * Maps order and payment status enums to color resource ids and display labels, and decides which
 * order actions are allowed. Each when expression has no else branch, so adding an enum constant
 * stops compilation until it is mapped.
 */
package com.norlelia.chickeneggs.utils

import com.norlelia.chickeneggs.R
import com.norlelia.chickeneggs.data.api.OrderStatus
import com.norlelia.chickeneggs.data.api.PaymentStatus

object OrderColors {

    /**
     * Returns an R.color resource id rather than a color value; it must be resolved through a
     * Context.
     */
    fun getStatusColor(status: OrderStatus): Int {
        return when (status) {
            OrderStatus.CREATED -> R.color.status_created
            OrderStatus.CONFIRMED -> R.color.status_confirmed
            OrderStatus.PREPARING -> R.color.status_preparing
            OrderStatus.OUT_FOR_DELIVERY -> R.color.status_out
            OrderStatus.DELIVERED -> R.color.status_delivered
            OrderStatus.CANCELLED -> R.color.status_cancelled
        }
    }

    fun getPaymentStatusColor(status: PaymentStatus): Int {
        return when (status) {
            PaymentStatus.PENDING -> R.color.payment_pending
            PaymentStatus.PAID -> R.color.payment_paid
            PaymentStatus.FAILED -> R.color.payment_failed
            PaymentStatus.REFUNDED -> R.color.payment_refunded
        }
    }

    fun getStatusDisplayName(status: OrderStatus): String {
        return when (status) {
            OrderStatus.CREATED -> "Created"
            OrderStatus.CONFIRMED -> "Confirmed"
            OrderStatus.PREPARING -> "Preparing"
            OrderStatus.OUT_FOR_DELIVERY -> "Out for Delivery"
            OrderStatus.DELIVERED -> "Delivered"
            OrderStatus.CANCELLED -> "Cancelled"
        }
    }

    /**
     * Only CREATED or CONFIRMED orders return true; every later stage and CANCELLED return false.
     */
    fun canCancelOrder(status: OrderStatus): Boolean {
        return status in listOf(OrderStatus.CREATED, OrderStatus.CONFIRMED)
    }

    /**
     * All three conditions must hold: payment is PENDING, the mode is exactly ONLINE
     * (case-sensitive, and null gives false), and the order is not CANCELLED.
     */
    fun canRetryPayment(status: OrderStatus, paymentStatus: PaymentStatus, paymentMode: String?): Boolean {
        return paymentStatus == PaymentStatus.PENDING &&
               paymentMode == "ONLINE" &&
               status != OrderStatus.CANCELLED
    }
}
