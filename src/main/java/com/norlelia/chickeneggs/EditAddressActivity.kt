/*
 * Screen that collects house number, apartment, directions and landmark, requires the first two,
 * and joins the non-empty fields into one comma-separated address. On save, the address is written
 * to the "app_prefs" shared preferences and also returned to the caller in a RESULT_OK intent. The
 * screen then closes without a transition animation. The four field references are bound in
 * onCreate and must be set before saveAddress can run.
 */
package com.norlelia.chickeneggs

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

class EditAddressActivity : AppCompatActivity() {

    private lateinit var etHouseNo:    EditText
    private lateinit var etApartment:  EditText
    private lateinit var etDirections: EditText
    private lateinit var etLandmark:   EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_address)

        // Back closes without calling setResult, so the caller gets the default canceled result
        // and nothing is stored.
        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener {
            finish(); overridePendingTransition(0, 0)
        }

        etHouseNo    = findViewById(R.id.et_house_no)
        etApartment  = findViewById(R.id.et_apartment)
        etDirections = findViewById(R.id.et_directions)
        etLandmark   = findViewById(R.id.et_landmark)

        findViewById<MaterialButton>(R.id.btn_save_address)?.setOnClickListener {
            saveAddress()
        }
    }

    private fun saveAddress() {
        val houseNo   = etHouseNo.text.toString().trim()
        val apartment = etApartment.text.toString().trim()
        val directions = etDirections.text.toString().trim()
        val landmark   = etLandmark.text.toString().trim()

        // Only house number and apartment are required, so directions and landmark may stay blank.
        if (houseNo.isEmpty() || apartment.isEmpty()) {
            Toast.makeText(this, "Please fill all required fields", Toast.LENGTH_SHORT).show()
            return
        }

        // Build flat address string from fields
        val fullAddress = StringBuilder().apply {
            if (houseNo.isNotEmpty())    append("$houseNo, ")
            if (apartment.isNotEmpty())  append("$apartment, ")
            if (directions.isNotEmpty()) append("$directions, ")
            // Landmark gets no separator, so when it is empty the text ends in ", " and
            // removeSuffix strips it; for example "12, Block A, " becomes "12, Block A".
            if (landmark.isNotEmpty())   append(landmark)
        }.toString().removeSuffix(", ")

        // Persist the location to shared preferences
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // The apartment value doubles as the location name, and location_set records that an
        // address exists; apply writes to disk asynchronously.
        prefs.edit()
            .putString("location_name",    apartment)
            .putString("location_address", fullAddress)
            .putBoolean("location_set",    true)
            .apply()

        // The same name and address go back in the result intent, so the caller can update without
        // rereading preferences.
        val result = Intent().apply {
            putExtra("location_name",    apartment)
            putExtra("location_address", fullAddress)
        }
        setResult(RESULT_OK, result)
        finish()
        overridePendingTransition(0, 0)
    }
}
