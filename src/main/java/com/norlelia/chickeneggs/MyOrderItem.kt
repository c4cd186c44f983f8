package com.norlelia.chickeneggs

/**
 * One order row of MyOrdersAdapter. restaurantImage is a drawable id and statusColor a colour
 * resource id; items holds item names, while totalItems counts all of them.
 */
data class MyOrderItem(
    val restaurantImage: Int,
    val restaurantName: String,
    val location: String,
    val status: String,
    val statusColor: Int,
    val items: List<String>,
    val totalItems: Int,
    val orderDate: String,
    val billTotal: String,
    val isCurrentOrder: Boolean,
    val foodRating: Int,
    val deliveryRating: Int
)
