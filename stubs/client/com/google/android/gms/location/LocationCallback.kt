// Stand-in for com.google.android.gms.location's LocationCallback and LocationResult (Google Play
// services location): the client in LocationServices.kt hands each LocationManager fix to the callback.
package com.google.android.gms.location

import android.location.Location

/**
 * Unlike the real class, this has no onLocationAvailability to override.
 */
abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}
