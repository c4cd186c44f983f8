/*
 * Immutable category display record pairing a local image resource, an optional image URL and a
 * background colour string.
 */
package com.norlelia.chickeneggs

data class CategoryUI(
    val id: String,
    val title: String,
    val imageRes: Int,
    val imageUrl: String? = null,
    val bgColor: String
)
