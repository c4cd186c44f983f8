package com.norlelia.chickeneggs

/**
 * SavedAddressItem — represents a saved delivery address.
 */
data class SavedAddressItem(
    val id:         String,
    val name:       String,          // address label
    val address:    String,          // full formatted address
    val distance:   String? = null,  // optional distance text
    val isSelected: Boolean = false  // currently selected delivery address
)
