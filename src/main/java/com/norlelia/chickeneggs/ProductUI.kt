/*
 * Carries one product row's display strings, id and drawable resource, made Parcelable by
 * @Parcelize so it fits in a Bundle.
 */
package com.norlelia.chickeneggs

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class ProductUI(
    val productId: String = "",
    val brand: String,
    val name: String,
    val price: String,
    val oldPrice: String?,
    val weight: String,
    val discount: String?,
    val imageRes: Int,
) : Parcelable
