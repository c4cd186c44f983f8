/*
 * Immutable data for one timeline row; a non-null icon overrides the default state symbol.
 */
package com.norlelia.chickeneggs

data class TimelineStep(
    val title: String,
    val subtitle: String?,
    val isCompleted: Boolean,
    val isCurrent: Boolean,
    val icon: String? = null
)
