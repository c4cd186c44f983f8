/*
 * Order list rows: either a titled Header or one wrapped MyOrderItem.
 */
package com.norlelia.chickeneggs

sealed class OrderListItem {
    data class Header(val title: String) : OrderListItem()
    data class Order(val order: MyOrderItem) : OrderListItem()
}
