/*
 * Returns a stable random id for this install, creating and storing a UUID the first time it is
 * asked for.
 */
package com.norlelia.chickeneggs.data.local

import android.content.Context
import java.util.UUID

/**
 * A random id made on first use and kept in SharedPreferences, so it survives logout and restarts.
 */
class DeviceIdManager(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getDeviceId(): String {
        // Once an id is stored it is returned as is, so every call after the first gives the same
        // value.
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    private companion object {
        const val PREFS_NAME = "device"
        const val KEY_DEVICE_ID = "device_id"
    }
}
