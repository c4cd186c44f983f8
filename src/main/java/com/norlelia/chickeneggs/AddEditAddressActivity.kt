/*
 * Shows a form for adding a new customer delivery address or editing an existing one, switching
 * between the two modes by whether an "address_id" extra is present. In edit mode, loadAddress
 * fetches the customer's addresses on the IO dispatcher, finds the matching one and fills the
 * form, then applies any location and address extras on top. The save listener is attached only
 * after that load finishes. saveAddress checks the required fields and then passes control to
 * createAddress or updateAddress. Each builds a request body from the fields plus the shared
 * lat/lng state, calls the repository off the main thread and finishes with RESULT_OK on success.
 */
package com.norlelia.chickeneggs

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.norlelia.chickeneggs.data.api.CreateAddressRequest
import com.norlelia.chickeneggs.data.api.CustomerAddress
import com.norlelia.chickeneggs.data.api.UpdateAddressRequest
import com.norlelia.chickeneggs.data.repository.CustomerRepository
import com.norlelia.chickeneggs.data.repository.CustomerResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddEditAddressActivity : AppCompatActivity() {

    private lateinit var spinnerLabel: Spinner
    private lateinit var etName: TextInputEditText
    private lateinit var etPhone: TextInputEditText
    private lateinit var etAddressLine1: TextInputEditText
    private lateinit var etAddressLine2: TextInputEditText
    private lateinit var etLandmark: TextInputEditText
    private lateinit var etCity: TextInputEditText
    private lateinit var etState: TextInputEditText
    private lateinit var etPincode: TextInputEditText
    private lateinit var etDeliveryInstructions: TextInputEditText
    private lateinit var btnSave: MaterialButton

    /**
     * Null means add mode and non-null means edit mode; this choice drives the title, the initial
     * load and which request saveAddress sends.
     */
    private var addressId: String? = null
    /**
     * A lat/lng of exactly 0.0 and 0.0 is treated as "no location": create refuses to save and
     * update sends null coordinates.
     */
    private var lat: Double = 0.0
    private var lng: Double = 0.0

    /**
     * The same list backs the spinner adapter, so a spinner position indexes directly into it.
     */
    private val labelOptions = listOf("Home", "Work", "Other")
    /**
     * Defaults to "Home" to match the spinner's first item, which is what a save sends if the user
     * never touches the spinner.
     */
    private var selectedLabel: String = "Home"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_address)

        // Missing coordinate extras default to 0.0, which leaves the location unset.
        addressId = intent.getStringExtra("address_id")
        lat = intent.getDoubleExtra("latitude", 0.0)
        lng = intent.getDoubleExtra("longitude", 0.0)

        spinnerLabel = findViewById(R.id.spinner_label)
        etName = findViewById(R.id.et_name)
        etPhone = findViewById(R.id.et_phone)
        etAddressLine1 = findViewById(R.id.et_address_line1)
        etAddressLine2 = findViewById(R.id.et_address_line2)
        etLandmark = findViewById(R.id.et_landmark)
        etCity = findViewById(R.id.et_city)
        etState = findViewById(R.id.et_state)
        etPincode = findViewById(R.id.et_pincode)
        etDeliveryInstructions = findViewById(R.id.et_delivery_instructions)
        btnSave = findViewById(R.id.btn_save)

        // Closes without a result and with no transition animation.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
            overridePendingTransition(0, 0)
        }

        findViewById<TextView>(R.id.tv_title).text = if (addressId != null) "Edit Address" else "Add Address"

        val labelAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, labelOptions)
        labelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerLabel.adapter = labelAdapter
        spinnerLabel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position comes from the adapter built on labelOptions, so it always lies
                // within that list.
                selectedLabel = labelOptions[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Values passed by the launcher pre-fill the form, and blank values are ignored; in edit
        // mode the same extras are applied again after loading, because prefillForm overwrites
        // these fields.
        val addressPrefill = intent.getStringExtra("address_prefill")
        if (!addressPrefill.isNullOrBlank()) etAddressLine1.setText(addressPrefill)
        intent.getStringExtra("city")?.trim()?.let { if (it.isNotBlank()) etCity.setText(it) }
        intent.getStringExtra("state")?.trim()?.let { if (it.isNotBlank()) etState.setText(it) }
        intent.getStringExtra("pincode")?.trim()?.let { if (it.isNotBlank()) etPincode.setText(it) }

        // In edit mode the save listener is not attached here, so tapping Save does nothing until
        // loadAddress has filled the form.
        if (addressId != null) {
            loadAddress()
        } else {
            btnSave.setOnClickListener { saveAddress() }
        }
    }

    private fun loadAddress() {
        // Without the app class or a repository, this returns without loading.
        val app = application as? NorleliaApp ?: return
        val repo = app.customerRepository ?: return
        // Disabled while loading and re-enabled on the main dispatcher once the result arrives,
        // whatever that result is.
        btnSave.isEnabled = false
        lifecycleScope.launch {
            // The repository returns the whole address list, and the one to edit is picked out by
            // id below.
            val result = withContext(Dispatchers.IO) { repo.listAddresses() }
            withContext(Dispatchers.Main) {
                btnSave.isEnabled = true
                when (result) {
                    is CustomerResult.Success -> {
                        val addr = result.data.find { it.id == addressId }
                        if (addr != null) {
                            // prefillForm replaces lat/lng with the stored values, so coordinates
                            // from the intent are applied next; the NaN default tells a missing
                            // extra apart from a real 0.0, and both extras must be present to take
                            // effect.
                            prefillForm(addr)
                            // Location and address values passed in the intent override the loaded address
                            intent.getDoubleExtra("latitude", Double.NaN).takeIf { !it.isNaN() }?.let { newLat ->
                                intent.getDoubleExtra("longitude", Double.NaN).takeIf { !it.isNaN() }?.let { newLng ->
                                    lat = newLat
                                    lng = newLng
                                }
                            }
                            // Unlike onCreate, these re-applied values are not trimmed.
                            intent.getStringExtra("address_prefill")?.takeIf { it.isNotBlank() }?.let { etAddressLine1.setText(it) }
                            intent.getStringExtra("city")?.takeIf { it.isNotBlank() }?.let { etCity.setText(it) }
                            intent.getStringExtra("state")?.takeIf { it.isNotBlank() }?.let { etState.setText(it) }
                            intent.getStringExtra("pincode")?.takeIf { it.isNotBlank() }?.let { etPincode.setText(it) }
                        } else {
                            Toast.makeText(this@AddEditAddressActivity, "Address not found.", Toast.LENGTH_SHORT).show()
                        }
                    }
                    is CustomerResult.Error -> Toast.makeText(this@AddEditAddressActivity, result.message, Toast.LENGTH_SHORT).show()
                    is CustomerResult.NetworkError -> Toast.makeText(this@AddEditAddressActivity, "Network error.", Toast.LENGTH_SHORT).show()
                }
                // Attached on success, not-found, error and network failure alike, so the user can
                // still save after a failed load.
                btnSave.setOnClickListener { saveAddress() }
            }
        }
    }

    /**
     * Null fields on the stored address become empty text, and lat/lng are overwritten only when
     * the stored value is non-null.
     */
    private fun prefillForm(a: CustomerAddress) {
        // A stored label outside the options, such as "Office", falls back to "Home" for the
        // spinner, which selects index 0.
        val picked = a.label?.takeIf { it in labelOptions } ?: "Home"
        val labelIdx = labelOptions.indexOf(picked)
        if (labelIdx >= 0) spinnerLabel.setSelection(labelIdx)
        selectedLabel = a.label ?: "Home"
        etName.setText(a.name ?: "")
        etPhone.setText(a.phone ?: "")
        etAddressLine1.setText(a.addressLine1 ?: "")
        etAddressLine2.setText(a.addressLine2 ?: "")
        etLandmark.setText(a.landmark ?: "")
        etCity.setText(a.city ?: "")
        etState.setText(a.state ?: "")
        etPincode.setText(a.pincode ?: "")
        etDeliveryInstructions.setText(a.deliveryInstructions ?: "")
        a.lat?.let { lat = it }
        a.lng?.let { lng = it }
    }

    private fun saveAddress() {
        val line1 = etAddressLine1.text?.toString()?.trim()
        val city = etCity.text?.toString()?.trim()
        val state = etState.text?.toString()?.trim()
        val pincode = etPincode.text?.toString()?.trim()
        if (line1.isNullOrBlank()) {
            Toast.makeText(this, "Address line 1 is required.", Toast.LENGTH_SHORT).show()
            return
        }
        if (city.isNullOrBlank()) {
            Toast.makeText(this, "City is required.", Toast.LENGTH_SHORT).show()
            return
        }
        if (state.isNullOrBlank()) {
            Toast.makeText(this, "State is required.", Toast.LENGTH_SHORT).show()
            return
        }
        // Only the trimmed length is checked: "56001" (5 characters) is rejected and "560001"
        // passes.
        if (pincode.isNullOrBlank() || pincode.length != 6) {
            Toast.makeText(this, "Pincode must be 6 digits.", Toast.LENGTH_SHORT).show()
            return
        }
        val app = application as? NorleliaApp ?: return
        val repo = app.customerRepository ?: return
        // Editing does not require a map location, but creating does.
        if (addressId != null) {
            updateAddress(repo)
        } else {
            if (lat == 0.0 && lng == 0.0) {
                Toast.makeText(this, "Please set location on map first.", Toast.LENGTH_SHORT).show()
                return
            }
            createAddress(repo)
        }
    }

    /**
     * Optional fields that are empty after trimming are sent as null; the required ones fall back
     * to "" but have already been checked non-blank by saveAddress.
     */
    private fun createAddress(repo: CustomerRepository) {
        val name = etName.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }
        // The phone is sent only when it has exactly 10 characters after trimming; "98765" is sent
        // as null with no message.
        val phone = etPhone.text?.toString()?.trim().takeIf { it?.length == 10 }
        val addressLine1 = etAddressLine1.text?.toString()?.trim() ?: ""
        val addressLine2 = etAddressLine2.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }
        val landmark = etLandmark.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }
        val city = etCity.text?.toString()?.trim() ?: ""
        val state = etState.text?.toString()?.trim() ?: ""
        val pincode = etPincode.text?.toString()?.trim() ?: ""
        val deliveryInstructions = etDeliveryInstructions.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }
        val body = CreateAddressRequest(
            label = selectedLabel,
            name = name,
            phone = phone,
            addressLine1 = addressLine1,
            addressLine2 = addressLine2,
            landmark = landmark,
            city = city,
            state = state,
            pincode = pincode,
            lat = lat,
            lng = lng,
            deliveryInstructions = deliveryInstructions
        )
        // Disabled for the whole request, so repeated taps cannot send duplicate creates, and
        // re-enabled once the result arrives.
        btnSave.isEnabled = false
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { repo.createAddress(body) }
            withContext(Dispatchers.Main) {
                btnSave.isEnabled = true
                when (result) {
                    is CustomerResult.Success -> {
                        Toast.makeText(this@AddEditAddressActivity, "Address saved.", Toast.LENGTH_SHORT).show()
                        // Reports success to the launching activity before closing.
                        setResult(RESULT_OK)
                        finish()
                        overridePendingTransition(0, 0)
                    }
                    is CustomerResult.Error -> Toast.makeText(this@AddEditAddressActivity, result.message, Toast.LENGTH_LONG).show()
                    is CustomerResult.NetworkError -> Toast.makeText(this@AddEditAddressActivity, "Network error.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Every field is sent as null when empty after trimming, so an edit never sends a blank value.
     */
    private fun updateAddress(repo: CustomerRepository) {
        val name = etName.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }
        val phone = etPhone.text?.toString()?.trim().takeIf { it?.length == 10 }
        val addressLine1 = etAddressLine1.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }
        val addressLine2 = etAddressLine2.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }
        val landmark = etLandmark.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }
        val city = etCity.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }
        val state = etState.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }
        // The pincode is included only at exactly 6 characters, which saveAddress has already
        // enforced.
        val pincode = etPincode.text?.toString()?.trim().takeIf { it?.length == 6 }
        // Coordinates are sent unless both are zero; (0.0, 77.5) sends both values, while (0.0,
        // 0.0) sends null for both.
        val updateLat = if (lat != 0.0 || lng != 0.0) lat else null
        val updateLng = if (lat != 0.0 || lng != 0.0) lng else null
        val deliveryInstructions = etDeliveryInstructions.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }
        val body = UpdateAddressRequest(
            label = selectedLabel,
            name = name,
            phone = phone,
            addressLine1 = addressLine1,
            addressLine2 = addressLine2,
            landmark = landmark,
            city = city,
            state = state,
            pincode = pincode,
            lat = updateLat,
            lng = updateLng,
            deliveryInstructions = deliveryInstructions
        )
        // The id is read after the body is built; in edit mode it is non-null, so this guard only
        // returns when the activity was not opened for editing.
        val id = addressId ?: return
        btnSave.isEnabled = false
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { repo.updateAddress(id, body) }
            withContext(Dispatchers.Main) {
                btnSave.isEnabled = true
                when (result) {
                    is CustomerResult.Success -> {
                        Toast.makeText(this@AddEditAddressActivity, "Address updated.", Toast.LENGTH_SHORT).show()
                        // Same as create: the caller receives RESULT_OK only after the server
                        // accepts the change.
                        setResult(RESULT_OK)
                        finish()
                        overridePendingTransition(0, 0)
                    }
                    is CustomerResult.Error -> Toast.makeText(this@AddEditAddressActivity, result.message, Toast.LENGTH_LONG).show()
                    is CustomerResult.NetworkError -> Toast.makeText(this@AddEditAddressActivity, "Network error.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
