/*
 * Minimal application class that only forces the light theme for AppCompat screens at startup.
 */
package com.norlelia.chickeneggs

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate

class NorleliaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }
}
