// Stand-in for com.google.android.gms.location's LocationRequest, LocationSettingsRequest,
// LocationSettingsResponse and Priority (Google Play services location): plain values read by the
// LocationManager-backed client in LocationServices.kt.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

/**
 * Keeps only the minimum interval; the real request also exposes its priority and interval.
 */
class LocationRequest private constructor(val minUpdateIntervalMillis: Long) {
    /** Only the update interval reaches LocationManager; the priority and the other settings have no effect here. */
    class Builder(priority: Int, intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setWaitForAccurateLocation(waitForAccurateLocation: Boolean) = this
        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun setMaxUpdateDelayMillis(millis: Long) = this
        fun build() = LocationRequest(minUpdateIntervalMillis)
    }
}

/** The check in SettingsClient looks only at the enabled providers, so the requests are not kept. */
class LocationSettingsRequest private constructor() {
    class Builder {
        fun addLocationRequest(request: LocationRequest) = this
        fun build() = LocationSettingsRequest()
    }
}

/**
 * Holds no settings states, unlike the real response.
 */
class LocationSettingsResponse internal constructor()
