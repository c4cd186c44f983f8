// Stand-in for com.google.android.gms.location's LocationServices, FusedLocationProviderClient and
// SettingsClient (Google Play services location). The real client talks to the Google Play services
// app, which Robolectric lacks; this one answers from Android's LocationManager (the GPS provider, then
// the network provider).
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    @JvmStatic
    fun getSettingsClient(context: Context) = SettingsClient(context)
}

private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

private fun Context.locationManager() = applicationContext.getSystemService(LocationManager::class.java)

private fun LocationManager.enabledProvider() = PROVIDERS.firstOrNull { isProviderEnabled(it) }

/**
 * The failure is a plain Exception, whereas the real client fails with a ResolvableApiException
 * that can start the system dialog for turning location on.
 */
class SettingsClient internal constructor(private val context: Context) {
    /** Fails when neither the GPS nor the network provider is enabled. */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> =
        if (context.locationManager().enabledProvider() != null) Task.forResult(LocationSettingsResponse())
        else Task.forException(Exception("Location settings are not satisfied: no location provider is enabled"))
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(private val context: Context) {

    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** The last known fix of the GPS provider, else of the network provider; null when there is none. */
    val lastLocation: Task<Location?>
        get() {
            val lm = context.locationManager()
            return Task.forResult(PROVIDERS.firstNotNullOfOrNull { lm.getLastKnownLocation(it) })
        }

    /** Registers a LocationListener with the first enabled provider; its fixes reach the callback. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        val lm = context.locationManager()
        val provider = lm.enabledProvider()
            ?: return Task.forException(Exception("No location provider is enabled"))
        removeLocationUpdates(callback)
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        listeners[callback] = listener
        lm.requestLocationUpdates(provider, request.minUpdateIntervalMillis, 0f, listener, looper)
        return Task.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { context.locationManager().removeUpdates(it) }
        return Task.forResult(null)
    }
}
