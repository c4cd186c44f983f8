/*
 * Lets the user set a delivery location either from the device's current position or from a map
 * screen, then checks whether its pincode is served and saves it as the default address on the
 * server. The device path runs from the button through checkLocationPermission and the permission
 * launcher to getCurrentLocation. That method reuses a recent fix or falls back to
 * requestLocationUpdates, and getAddressFromLocation then turns the coordinates into address
 * parts. The map path hands its result straight to createAddressOnServer, which checks
 * serviceability and, on success or user consent, calls saveAddressAndFinish. locationCallback and
 * locationTimeoutRunnable together track the one outstanding update request and are cleared on a
 * fix, on the timeout, on a new request or in onDestroy.
 */
package com.norlelia.chickeneggs

import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.material.button.MaterialButton
import com.norlelia.chickeneggs.data.api.CreateAddressRequest
import com.norlelia.chickeneggs.data.repository.FulfillmentResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class AccessLocationActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, before either button can reach code that uses it; touching it earlier
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Non-null only while a fresh-location request is outstanding. It is set in
     * requestLocationUpdates and nulled when a fix arrives or the timeout fires.
     */
    private var locationCallback: LocationCallback? = null
    /**
     * Records the latest grant outcome, but getCurrentLocation and requestLocationUpdates re-query
     * the platform rather than trusting this flag.
     */
    private var locationPermissionGranted = false
    /**
     * Bound to the main looper so the timeout runnable runs on the UI thread, where it can show a
     * toast.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The 30-second timeout paired with locationCallback; it is cancelled whenever that callback
     * is replaced or satisfied.
     */
    private var locationTimeoutRunnable: Runnable? = null

    // Permission request launcher
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions: Map<String, Boolean> ->
        locationPermissionGranted = permissions[android.Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                permissions[android.Manifest.permission.ACCESS_COARSE_LOCATION] == true

        // Either permission is enough. For example, a user who grants only approximate location
        // makes the coarse entry true, so the flow continues, and getCurrentLocation accepts
        // coarse as well.
        if (locationPermissionGranted) {
            getCurrentLocation()
        } else {
            Toast.makeText(this, "Location permission is required to show available products", Toast.LENGTH_LONG).show()
        }
    }

    // Search location launcher
    private val searchLocationLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // A missing data Intent or extra falls back to 0.0 and empty strings; zero coordinates
            // are not rejected, and only a blank address stops the flow below.
            val latitude = result.data?.getDoubleExtra("latitude", 0.0) ?: 0.0
            val longitude = result.data?.getDoubleExtra("longitude", 0.0) ?: 0.0
            val address = result.data?.getStringExtra("address") ?: ""
            val city = result.data?.getStringExtra("city") ?: ""
            val state = result.data?.getStringExtra("state") ?: ""
            val pincode = result.data?.getStringExtra("pincode") ?: ""

            // A blank pincode is not caught here; createAddressOnServer rejects it later.
            if (address.isBlank()) {
                Toast.makeText(this, "Could not get address for selected location", Toast.LENGTH_SHORT).show()
                return@registerForActivityResult
            }

            // Map results skip geocoding because the map screen already supplies the address
            // parts.
            createAddressOnServer(address, city, state, pincode, latitude, longitude)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.accesslocation_activity)

        // Initialize location client
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Buttons
        val btnCurrentLocation = findViewById<MaterialButton>(R.id.btn_current_location)
        val btnSearchLocation = findViewById<MaterialButton>(R.id.btn_search_location)

        // Request current location when button clicked
        btnCurrentLocation.setOnClickListener {
            checkLocationPermission()
        }

        // Open the map screen to search for a location
        btnSearchLocation.setOnClickListener {
            // Launched for a result so the chosen place comes back through searchLocationLauncher;
            // the zero animations make the switch instant.
            val intent = Intent(this, MapLocationActivity::class.java)
            searchLocationLauncher.launch(intent)
            overridePendingTransition(0, 0)
        }
    }

    private fun checkLocationPermission() {
        // Only fine location is checked here. A user who earlier granted just coarse lands in the
        // request path, and the launcher callback then derives the grant from its result.
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            locationPermissionGranted = true
            getCurrentLocation()
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                requestLocationPermission()
            } else {
                requestLocationPermission()
            }
        }
    }

    private fun requestLocationPermission() {
        // Both permissions are asked for together so the system dialog can offer precise or
        // approximate access.
        requestPermissionLauncher.launch(
            arrayOf(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    private fun getCurrentLocation() {
        // Returns silently when neither permission is held, so a revoked grant simply does
        // nothing.
        if (ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Check if location services are enabled
        val locationSettingsRequest = LocationSettingsRequest.Builder()
            .addLocationRequest(
                com.google.android.gms.location.LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY, 10000
                ).setWaitForAccurateLocation(false)
                    .setMinUpdateIntervalMillis(5000)
                    .setMaxUpdateDelayMillis(10000)
                    .build()
            )
            .build()

        val settingsClient = LocationServices.getSettingsClient(this)
        // On success, the cached fix is reused if it reports an accuracy radius under 100 m. A 40
        // m fix goes straight to geocoding, while a 250 m or null fix triggers a fresh request. A
        // failed settings check, such as location being switched off, shows a toast and the
        // settings dialog, and makes no resolution attempt.
        settingsClient.checkLocationSettings(locationSettingsRequest)
            .addOnSuccessListener {
                // Location services enabled, now get location
                fusedLocationClient.lastLocation
                    .addOnSuccessListener { location ->
                        if (location != null && location.accuracy < 100) {
                            // Last known location is accurate enough
                            getAddressFromLocation(location.latitude, location.longitude)
                        } else {
                            // Get fresh location update
                            requestLocationUpdates()
                        }
                    }
                    .addOnFailureListener {
                        // Failing to read the cached fix is treated like having none.
                        requestLocationUpdates()
                    }
            }
            .addOnFailureListener { exception ->
                Toast.makeText(this, "Please enable location services in settings", Toast.LENGTH_LONG).show()
                showLocationSettingsDialog()
            }
    }

    private fun requestLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Asks for a fix every 5 s, accepting updates as often as every 2 s.
        val locationRequest = com.google.android.gms.location.LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY, 5000
        ).setWaitForAccurateLocation(false)
            .setMinUpdateIntervalMillis(2000)
            .setMaxUpdateDelayMillis(5000)
            .build()

        // A request still waiting from an earlier tap is replaced, with its timeout.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        locationTimeoutRunnable?.let { handler.removeCallbacks(it) }
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // lastLocation is the newest fix in the batch. A batch with none is ignored, so
                // waiting continues until the timeout.
                val location = locationResult.lastLocation
                if (location != null) {
                    // Remove timeout callback since we got a location
                    locationTimeoutRunnable?.let { handler.removeCallbacks(it) }

                    // Stop listening to updates
                    fusedLocationClient.removeLocationUpdates(this)
                    // Nulled so the timeout and onDestroy do not try to remove an already removed
                    // callback.
                    locationCallback = null

                    getAddressFromLocation(location.latitude, location.longitude)
                }
            }
        }

        // Callbacks arrive on the main looper, so the toasts and coroutine launches that follow
        // start on the main thread (the geocoder lookup itself moves to IO).
        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback!!,
            Looper.getMainLooper()
        )

        // Set timeout for 30 seconds
        locationTimeoutRunnable = Runnable {
            // Removes the callback only if no fix has arrived; the toast tells the user the
            // attempt was abandoned.
            locationCallback?.let {
                fusedLocationClient.removeLocationUpdates(it)
                locationCallback = null
            }
            Toast.makeText(this, "Location request timed out. Please try again or enable GPS.", Toast.LENGTH_LONG).show()
        }

        // Fires after 30000 ms unless a fix or a newer request cancels it first.
        locationTimeoutRunnable?.let { handler.postDelayed(it, 30000) }

        // Shown right after the request starts, before any fix can arrive.
        Toast.makeText(this, "Getting your location...", Toast.LENGTH_SHORT).show()
    }

    private fun showLocationSettingsDialog() {
        AlertDialog.Builder(this)
            .setTitle("Location Services Disabled")
            .setMessage("Please enable location services to use this feature.")
            .setPositiveButton("Settings") { _, _ ->
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // Opens the system location settings. Nothing here re-runs the lookup on return,
                // so the user taps the button again.
                startActivity(intent)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun onDestroy() {
        // Stops a pending request and its timeout so neither fires against a destroyed activity.
        super.onDestroy()
        // Stop location updates and the pending timeout
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        locationTimeoutRunnable?.let { handler.removeCallbacks(it) }
    }

    // The geocoder's lookup may go to the network, so it runs off the main thread.
    private fun getAddressFromLocation(latitude: Double, longitude: Double) = lifecycleScope.launch {
        // The catch turns any geocoder failure, such as an IOException when the service is
        // unreachable, into a toast.
        try {
            val geocoder = Geocoder(this@AccessLocationActivity, Locale.getDefault())
            // Asks for one result only, since only the first match is used.
            val addresses = withContext(Dispatchers.IO) { geocoder.getFromLocation(latitude, longitude, 1) }

            if (!addresses.isNullOrEmpty()) {
                // fullAddress falls back to the locality and then to "Unknown Location", so unlike
                // the map path it is never blank.
                val address = addresses[0]

                // Extract detailed address components
                val fullAddress = address.getAddressLine(0) ?: address.locality ?: "Unknown Location"
                // When there is no locality, the sub-admin area (often a district) stands in for
                // the city.
                val city = address.locality ?: address.subAdminArea ?: ""
                val state = address.adminArea ?: ""
                // A missing postal code becomes "", which createAddressOnServer rejects with its
                // own message.
                val pincode = address.postalCode ?: ""

                // Runs on the main thread once withContext returns, so the toasts and dialog
                // inside are shown safely.
                createAddressOnServer(fullAddress, city, state, pincode, latitude, longitude)
            } else {
                Toast.makeText(this@AccessLocationActivity, "Unable to get address from location", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this@AccessLocationActivity, "Error getting address: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shared endpoint of both location paths. It validates the repositories and pincode on the
     * calling thread, then checks serviceability in a coroutine before any save.
     */
    private fun createAddressOnServer(
        addressLine1: String,
        city: String,
        state: String,
        pincode: String,
        lat: Double,
        lng: Double
    ) {
        // If the application is not NorleliaApp or either repository is missing, nothing is sent and
        // the user gets a retry message.
        val app = application as? NorleliaApp
        val customerRepo = app?.customerRepository
        val fulfillRepo = app?.fulfillmentRepository
        if (customerRepo == null || fulfillRepo == null) {
            Toast.makeText(this, "Unable to save address. Please try again.", Toast.LENGTH_SHORT).show()
            return
        }

        // Stops before any network call, since serviceability can only be checked by pincode.
        if (pincode.isBlank()) {
            Toast.makeText(this, "Pincode not found. Please select a specific location.", Toast.LENGTH_LONG).show()
            return
        }

        // Check pincode serviceability before saving (UX: warn only, allow proceed)
        Toast.makeText(this, "Checking delivery availability...", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            // The lookup runs on IO. A Success carries a Boolean telling whether delivery reaches
            // this pincode.
            when (val pincodeResult = withContext(Dispatchers.IO) { fulfillRepo.isPincodeServiceable(pincode) }) {
                is FulfillmentResult.Success -> {
                    if (pincodeResult.data) {
                        // Serviceable
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@AccessLocationActivity, "Saving address...", Toast.LENGTH_SHORT).show()
                        }
                        saveAddressAndFinish(addressLine1, city, state, pincode, lat, lng, customerRepo)
                    } else {
                        // Not serviceable — show warning and allow user to continue
                        withContext(Dispatchers.Main) {
                            // Choosing a different location just dismisses the dialog and leaves
                            // the user on this screen to try again.
                            AlertDialog.Builder(this@AccessLocationActivity)
                                .setTitle("Delivery not available yet")
                                .setMessage("We don't deliver to pincode $pincode yet. You can still save this location and use the app; we may extend delivery to your area later.")
                                .setNegativeButton("Choose different location", null)
                                .setPositiveButton("Use this location anyway") { _, _ ->
                                    saveAddressAndFinish(addressLine1, city, state, pincode, lat, lng, customerRepo)
                                }
                                .show()
                        }
                    }
                }
                is FulfillmentResult.Error -> {
                    // Verification failed — ask the user to try again
                    withContext(Dispatchers.Main) {
                        // Neither Error nor NetworkError saves anything, so the user must start
                        // over.
                        Toast.makeText(this@AccessLocationActivity, "Unable to verify delivery availability. Please try again.", Toast.LENGTH_LONG).show()
                    }
                }
                is FulfillmentResult.NetworkError -> {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@AccessLocationActivity, "Network error. Please check your connection.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Starts its own coroutine, so it can be called both from the coroutine above and from the
     * dialog's click listener.
     */
    private fun saveAddressAndFinish(
        addressLine1: String,
        city: String,
        state: String,
        pincode: String,
        lat: Double,
        lng: Double,
        customerRepo: com.norlelia.chickeneggs.data.repository.CustomerRepository
    ) {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                Toast.makeText(this@AccessLocationActivity, "Saving address...", Toast.LENGTH_SHORT).show()
            }
            // Every address saved from this screen is labelled "Home" and marked as the default.
            val request = CreateAddressRequest(
                label = "Home",
                addressLine1 = addressLine1,
                city = city,
                state = state,
                pincode = pincode,
                lat = lat,
                lng = lng,
                isDefault = true
            )
            // The server call runs on IO; the result is then handled on the main thread.
            val result = withContext(Dispatchers.IO) { customerRepo.createAddress(request) }
            withContext(Dispatchers.Main) {
                when (result) {
                    is com.norlelia.chickeneggs.data.repository.CustomerResult.Success -> {
                        // Save location to SharedPreferences
                        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
                        // Also cached locally, presumably for other screens. putFloat keeps only
                        // about seven significant digits of each coordinate.
                        prefs.edit().apply {
                            putString("location_name", addressLine1)
                            // Joins the parts as they are; an empty city, for example, gives ",
                            // Maharashtra, 411001".
                            putString("location_address", "$city, $state, $pincode")
                            putFloat("location_lat", lat.toFloat())
                            putFloat("location_lng", lng.toFloat())
                            putBoolean("location_set", true)
                            // apply() writes asynchronously, so the activity switch below does not
                            // wait on disk.
                            apply()
                        }
                        Toast.makeText(this@AccessLocationActivity, "Address saved successfully", Toast.LENGTH_SHORT).show()
                        val intent = Intent(this@AccessLocationActivity, MainActivity::class.java)
                        // CLEAR_TASK with NEW_TASK makes MainActivity the root of a fresh task,
                        // dropping this screen and every earlier one from the back stack.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finish()
                        overridePendingTransition(0, 0)
                    }
                    is com.norlelia.chickeneggs.data.repository.CustomerResult.Error -> {
                        // The server's message is shown as returned; the screen stays open so the
                        // user can retry.
                        Toast.makeText(this@AccessLocationActivity, "Error saving address: ${result.message}", Toast.LENGTH_LONG).show()
                    }
                    is com.norlelia.chickeneggs.data.repository.CustomerResult.NetworkError -> {
                        Toast.makeText(this@AccessLocationActivity, "Network error. Please check your connection.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
