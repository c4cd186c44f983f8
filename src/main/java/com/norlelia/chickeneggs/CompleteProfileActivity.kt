/*
 * Lets the user view and edit a customer profile (name, email, gender and date of birth) through
 * NorleliaApp's customerRepository. onCreate wires the views, gender spinner and date-of-birth
 * auto-formatting, then fetches the profile on the IO dispatcher and prefills the form. Saving
 * reads the fields, turns the date into YYYY-MM-DD, sends only non-empty values, and then either
 * finishes or, when this is the task root, routes to MainActivity or AccessLocationActivity
 * depending on whether addresses exist. selectedGender is shared state: the spinner listener and
 * prefillForm write it, and saveProfile reads it.
 */
package com.norlelia.chickeneggs

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.norlelia.chickeneggs.data.api.CustomerProfile
import com.norlelia.chickeneggs.data.repository.CustomerResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompleteProfileActivity : AppCompatActivity() {

    /**
     * The empty first entry stands for no gender, so choosing position 0 leaves selectedGender
     * null and no gender is sent.
     */
    private val genderOptions = listOf("", "MALE", "FEMALE", "OTHER")
    /**
     * Normally mirrors the spinner, but prefillForm can set it to a server value that isn't in
     * genderOptions so that value is sent back unchanged on save.
     */
    private var selectedGender: String? = null

    private lateinit var etName: TextInputEditText
    private lateinit var etEmail: TextInputEditText
    private lateinit var spinnerGender: Spinner
    private lateinit var etDob: TextInputEditText
    private lateinit var btnSave: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_profile)

        etName = findViewById(R.id.et_name)
        etEmail = findViewById(R.id.et_email)
        spinnerGender = findViewById(R.id.spinner_gender)
        etDob = findViewById(R.id.et_dob)
        btnSave = findViewById(R.id.btn_save)

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }

        val genderAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, genderOptions)
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerGender.adapter = genderAdapter
        spinnerGender.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedGender = genderOptions[position].takeIf { it.isNotEmpty() }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                selectedGender = null
            }
        }

        // The formatter is attached before loadProfile, so the prefilled date also passes through
        // afterTextChanged; a well-formed "09/05/1992" reformats to the same text and stays as it
        // is.
        setupDobFormatting()
        loadProfile()
        btnSave.setOnClickListener { saveProfile() }
    }

    /** Accept DD/MM/YYYY (up to 10 chars). Auto-insert slashes as user types. No form validations. */
    private fun setupDobFormatting() {
        val maxLen = 10
        // Ten characters fit eight digits plus two slashes.
        etDob.filters = arrayOf(InputFilter.LengthFilter(maxLen))
        etDob.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // All non-digits are dropped and the slashes rebuilt, so typing "0905199" becomes
                // "09/05/199", and deleting a slash just re-inserts it.
                val raw = s?.toString()?.filter { it.isDigit() } ?: ""
                val digits = raw.take(8)
                val formatted = when {
                    digits.isEmpty() -> ""
                    digits.length <= 2 -> digits
                    digits.length <= 4 -> "${digits.take(2)}/${digits.drop(2)}"
                    else -> "${digits.take(2)}/${digits.drop(2).take(2)}/${digits.drop(4)}"
                }
                // The listener is detached around setText because setText would call
                // afterTextChanged again; the equality check stops a rewrite when nothing changed,
                // and the cursor is moved to the end.
                if (s?.toString() != formatted) {
                    etDob.removeTextChangedListener(this)
                    etDob.setText(formatted)
                    etDob.setSelection(formatted.length)
                    etDob.addTextChangedListener(this)
                }
            }
        })
    }

    private fun loadProfile() {
        // Without NorleliaApp or a repository there is nothing to load, and the form stays empty.
        val app = application as? NorleliaApp ?: return
        val repo = app.customerRepository ?: return
        lifecycleScope.launch {
            // Save stays disabled while the fetch runs and is re-enabled whatever the result.
            btnSave.isEnabled = false
            val result = withContext(Dispatchers.IO) { repo.getProfile() }
            withContext(Dispatchers.Main) {
                btnSave.isEnabled = true
                when (result) {
                    is CustomerResult.Success -> prefillForm(result.data)
                    is CustomerResult.Error -> Toast.makeText(
                        this@CompleteProfileActivity,
                        result.message,
                        Toast.LENGTH_SHORT
                    ).show()
                    is CustomerResult.NetworkError -> Toast.makeText(
                        this@CompleteProfileActivity,
                        "Network error.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun prefillForm(profile: CustomerProfile) {
        etName.setText(profile.name?.trim() ?: "")
        etEmail.setText(profile.email?.trim() ?: "")
        // Show DOB as DD/MM/YYYY in field (API gives YYYY-MM-DD)
        etDob.setText(formatApiDobToIndian(profile.dob))
        // Matching is exact and case-sensitive; a null gender gives index 0 (blank), while an
        // unknown value such as "male" gives -1 and is kept in selectedGender without moving the
        // spinner.
        val genderIndex = genderOptions.indexOf(profile.gender ?: "")
        if (genderIndex >= 0) {
            // Selecting triggers the listener, which updates selectedGender.
            spinnerGender.setSelection(genderIndex)
        } else {
            selectedGender = profile.gender
        }
    }

    /** API returns YYYY-MM-DD; show in field as DD/MM/YYYY. */
    private fun formatApiDobToIndian(apiDob: String?): String {
        // For "1992-05-09" the parts are reversed to "09/05/1992"; a value without exactly three
        // dash-separated parts is returned trimmed as-is.
        if (apiDob.isNullOrBlank()) return ""
        val s = apiDob.trim()
        val parts = s.split("-")
        if (parts.size != 3) return s
        val (y, m, d) = parts
        return "$d/$m/$y"
    }

    /** Convert date string to API format (YYYY-MM-DD). Accepts:
     * • DD/MM/YYYY or DD-MM-YYYY (or 8 digits DDMMYYYY)
     * • YYYY-MM-DD or YYYY/MM/DD
     * Year must be in range 1850–2100, month 1–12, day 1–31.
     */
    private fun formatDobToApi(userDob: String?): String? {
        if (userDob.isNullOrBlank()) return null
        // Dashes become slashes so a single split handles both separators.
        var s = userDob.trim().replace("-", "/")

        // If 8 digits (no slashes), try as DDMMYYYY and convert to DD/MM/YYYY
        if (s.length == 8 && s.all { it.isDigit() }) {
            s = "${s.take(2)}/${s.substring(2, 4)}/${s.substring(4, 8)}"
        }

        return try {
            val parts = s.split("/")
            if (parts.size != 3) return null

            // A four-character first part selects year-first order; otherwise day-first is
            // assumed.
            val (year: Int, month: Int, day: Int) = if (parts[0].length == 4) {
                // YYYY-MM-DD (ISO) or YYYY/MM/DD
                val y = parts[0].toIntOrNull() ?: return null
                val m = parts[1].toIntOrNull() ?: return null
                val d = parts[2].toIntOrNull() ?: return null
                Triple(y, m, d)
            } else {
                // DD-MM-YYYY or DD/MM/YYYY
                val d = parts[0].toIntOrNull() ?: return null
                val m = parts[1].toIntOrNull() ?: return null
                val y = parts[2].toIntOrNull() ?: return null
                Triple(y, m, d)
            }

            // Each field is checked only against its own range, e.g. "09/05/1992" passes as year
            // 1992, month 5, day 9.
            if (year !in DOB_YEAR_MIN..DOB_YEAR_MAX || month !in 1..12 || day !in 1..31) return null
            // Locale.US keeps ASCII digits in the output whatever the device locale, giving
            // "1992-05-09".
            String.format(java.util.Locale.US, "%04d-%02d-%02d", year, month, day)
        } catch (_: Exception) {
            null
        }
    }

    private fun saveProfile() {
        // Blank fields become null so they are left out of the update.
        val nameVal = etName.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }
        val emailVal = etEmail.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }
        val dobVal = etDob.text?.toString()?.trim().takeIf { !it.isNullOrEmpty() }
        // A non-empty date that fails parsing shows a toast and aborts the save; an empty date
        // yields null and continues.
        val dobIso = dobVal?.let { formatDobToApi(it) } ?: if (dobVal != null) {
            Toast.makeText(
                this,
                "Invalid date. Use DD/MM/YYYY or type 8 digits (e.g. 09051992). Year must be 1850–2100.",
                Toast.LENGTH_LONG
            ).show()
            return
        } else null

        // At least one value is required, or the request would change nothing.
        if (nameVal == null && emailVal == null && selectedGender == null && dobIso == null) {
            Toast.makeText(this, "Fill at least one field.", Toast.LENGTH_SHORT).show()
            return
        }

        // Without NorleliaApp or a repository the save silently does nothing.
        val app = application as? NorleliaApp ?: return
        val repo = app.customerRepository ?: return

        // Disabled before launching to block repeat taps while the request is in flight.
        btnSave.isEnabled = false
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                repo.updateProfile(
                    name = nameVal,
                    email = emailVal,
                    gender = selectedGender,
                    dob = dobIso
                )
            }
            withContext(Dispatchers.Main) {
                btnSave.isEnabled = true
                when (result) {
                    is CustomerResult.Success -> {
                        Toast.makeText(this@CompleteProfileActivity, "Profile saved successfully!", Toast.LENGTH_SHORT).show()
                        // Reports success to a caller that started this screen for a result.
                        setResult(RESULT_OK)
                        // As task root there is no screen below to return to, so a next screen is
                        // chosen: a non-empty address list leads to MainActivity, while an empty
                        // list or any failed lookup leads to AccessLocationActivity, and the flags
                        // clear the task so back cannot return here.
                        if (isTaskRoot) {
                            lifecycleScope.launch {
                                val addressesResult = withContext(Dispatchers.IO) { repo.listAddresses() }
                                withContext(Dispatchers.Main) {
                                    val nextActivity = when (addressesResult) {
                                        is CustomerResult.Success -> {
                                            if (addressesResult.data.isNotEmpty()) {
                                                Intent(this@CompleteProfileActivity, MainActivity::class.java)
                                            } else {
                                                Intent(this@CompleteProfileActivity, AccessLocationActivity::class.java)
                                            }
                                        }
                                        else -> Intent(this@CompleteProfileActivity, AccessLocationActivity::class.java)
                                    }
                                    nextActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(nextActivity)
                                    finish()
                                }
                            }
                        } else {
                            // Otherwise finishing returns to the screen that opened this one.
                            finish()
                        }
                    }
                    is CustomerResult.Error -> {
                        // An account counts as deleted only for HTTP 409 with a message containing
                        // both "deleted" and "account", ignoring case; every other error gets the
                        // generic dialog.
                        val deleted = result.httpStatus == 409 && result.message?.contains("deleted", ignoreCase = true) == true && result.message?.contains("account", ignoreCase = true) == true
                        // Falls back to "Request failed" when the message is null or blank.
                        val msg = result.message?.trim()?.takeIf { it.isNotEmpty() } ?: "Request failed"
                        val msgShow = if (deleted) "Account has been deleted.\n\nYou need to sign in again or use a different account." else msg
                        val builder = AlertDialog.Builder(this@CompleteProfileActivity)
                            .setTitle(if (deleted) "Account deleted" else "Update failed")
                            .setMessage(msgShow)
                        if (deleted) {
                            // Clearing stored tokens before opening LoginActivity in a fresh task
                            // means the new session starts without the old credentials.
                            builder.setPositiveButton("Go to Login") { _, _ ->
                                (application as? NorleliaApp)?.authRepository?.getTokenManager()?.clearAll()
                                val intent = Intent(this@CompleteProfileActivity, LoginActivity::class.java).apply {
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                }
                                startActivity(intent)
                                finish()
                            }
                            // Cancel only dismisses the dialog and leaves the user on this screen.
                            builder.setNegativeButton("Cancel", null)
                        } else {
                            builder.setPositiveButton("OK", null)
                        }
                        builder.show()
                        // Logged after the dialog is shown, with code, status and message for
                        // debugging.
                        Log.e("ProfileUpdate", "Full error: code=${result.code}, status=${result.httpStatus}, msg=${result.message}")
                    }
                    is CustomerResult.NetworkError -> {
                        val errorMsg = """
                            ❌ Network Error
                            
                            ${result.exception.message}
                            
                            Please check your internet connection and try again.
                        """.trimIndent()
                        
                        // The dialog shows the exception's message between a heading and a retry
                        // hint; the full exception goes to the log.
                        AlertDialog.Builder(this@CompleteProfileActivity)
                            .setTitle("Network Error")
                            .setMessage(errorMsg)
                            .setPositiveButton("OK", null)
                            .show()
                        
                        Log.e("ProfileUpdate", "Network error", result.exception)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * These bounds are used by formatDobToApi; the invalid-date toast spells out 1850–2100
         * separately, so changing them leaves that text as it is.
         */
        private const val DOB_YEAR_MIN = 1850
        private const val DOB_YEAR_MAX = 2100
    }
}
