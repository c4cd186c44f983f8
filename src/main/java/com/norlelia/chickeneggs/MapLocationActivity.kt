/*
 * Lets the user find a place by name and returns it to the calling screen. Each search asks the
 * platform Geocoder for one match and stores it in foundAddress, which is shown in the preview.
 * Confirm reads that field and returns it as extras with RESULT_OK. The lookup has two paths: on
 * API 33 and up it uses a listener, and below that it uses a blocking call on the IO dispatcher.
 * Both end in showResult on the main thread.
 */
package com.norlelia.chickeneggs

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Picks a location by searching a place name with the Geocoder. Confirm returns the found place
 * as RESULT_OK with the extras latitude, longitude, address, city, state and pincode, which
 * AccessLocationActivity and SelectLocationActivity read.
 */
class MapLocationActivity : AppCompatActivity() {

    /**
     * Every search overwrites it, and a failed search sets it to null, so Confirm always uses the
     * latest search only.
     */
    private var foundAddress: Address? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_location)

        val etSearch = findViewById<EditText>(R.id.et_search)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // The query is trimmed, so input that is only spaces counts as blank.
        findViewById<ImageView>(R.id.iv_search).setOnClickListener { search(etSearch.text.toString().trim()) }
        // The listener returns true only for the search action, so it consumes that action alone
        // and passes every other action on.
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) search(etSearch.text.toString().trim()) }
        }
        findViewById<MaterialButton>(R.id.btn_confirm_location).setOnClickListener { confirm() }
    }

    private fun search(query: String) {
        if (query.isBlank()) {
            Toast.makeText(this, "Type a place to search", Toast.LENGTH_SHORT).show()
            return
        }
        val geocoder = Geocoder(this, Locale.getDefault())
        // On API 33+ the geocoder answers through a listener, which may run off the main thread;
        // before that only the blocking form exists, so it runs on IO.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // At most one result is asked for.
            geocoder.getFromLocationName(query, 1, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                    // An empty list becomes null, which shows the no-place message.
                    runOnUiThread { showResult(query, addresses.firstOrNull()) }
                }

                override fun onError(errorMessage: String?) {
                    // A geocoder error is handled the same way as finding nothing.
                    runOnUiThread { showResult(query, null) }
                }
            })
        } else {
            lifecycleScope.launch {
                val address = withContext(Dispatchers.IO) {
                    // A failed lookup, such as an IOException when the service is unavailable,
                    // becomes null instead of a crash.
                    try {
                        @Suppress("DEPRECATION")
                        geocoder.getFromLocationName(query, 1)?.firstOrNull()
                    } catch (e: Exception) {
                        null
                    }
                }
                // This runs back on the main thread after withContext, so the views can be touched
                // here.
                showResult(query, address)
            }
        }
    }

    private fun showResult(query: String, address: Address?) {
        foundAddress = address
        // The preview uses the first address line, then the locality; with no match, the query is
        // shown in quotes.
        findViewById<TextView>(R.id.tv_location_preview).text =
            address?.let { it.getAddressLine(0) ?: it.locality } ?: "No place found for \"$query\""
    }

    private fun confirm() {
        val address = foundAddress
        if (address == null) {
            Toast.makeText(this, "No location found. Search for a place first.", Toast.LENGTH_SHORT).show()
            return
        }
        // The same fallbacks as AccessLocationActivity uses for a GPS fix.
        val data = Intent().apply {
            putExtra("latitude", address.latitude)
            putExtra("longitude", address.longitude)
            // The address falls back to the locality and then to an empty string, so the extra is
            // never null.
            putExtra("address", address.getAddressLine(0) ?: address.locality ?: "")
            // The city falls back to subAdminArea when there is no locality.
            putExtra("city", address.locality ?: address.subAdminArea ?: "")
            putExtra("state", address.adminArea ?: "")
            putExtra("pincode", address.postalCode ?: "")
        }
        setResult(RESULT_OK, data)
        finish()
    }
}
