/*
 * Immutable category entry holding a local image resource id and an optional image URL.
 */
package com.norlelia.chickeneggs

data class CategoryItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val imageResId: Int,
    val imageUrl: String? = null
)
