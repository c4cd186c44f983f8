/*
 * Inner payload of SetDefaultResponse; defaultSet is nullable, so callers must handle a missing
 * flag.
 */
package com.norlelia.chickeneggs.data.api

import com.google.gson.annotations.SerializedName

data class SetDefaultResponseData(
    @SerializedName("default_set")
    val defaultSet: Boolean?,
)
