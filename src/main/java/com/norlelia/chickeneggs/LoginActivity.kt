/*
 * Collects a ten-digit mobile number, limits what can be typed into it, and asks the application's
 * auth repository to send a one-time password. onCreate wires everything together: input filters
 * drop non-digits and a bad leading digit as characters arrive, a text watcher enables the send
 * button only for a complete number, and the click handler calls sendOtp off the main thread
 * inside lifecycleScope. On success, the number with a +91 prefix and the result's data go to
 * VerifyOtpActivity as extras. On failure, the result is logged through ErrorLogger and shown as a
 * toast. The button stays disabled while a request is in flight.
 */
package com.norlelia.chickeneggs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.norlelia.chickeneggs.data.repository.AuthResult
import com.norlelia.chickeneggs.util.AuthErrorMessages
import com.norlelia.chickeneggs.util.ErrorLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {
    
    /**
     * The views are looked up once here and captured by the filter, watcher and click lambdas, so
     * these ids must exist in loginactive_activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loginactive_activity)
        
        val etMobileNumber: EditText = findViewById(R.id.et_mobile_number)
        val tvTerms: TextView = findViewById(R.id.tv_terms)
        val btnGetOtp: MaterialButton = findViewById(R.id.btn_get_otp)
        
        // Format Terms & Conditions text - bold the bold parts
        val termsText = "By logging in, you agree to our <b>Terms &amp; Conditions</b> and <b>Privacy Policy</b>"
        // FROM_HTML_MODE_LEGACY turns the b tags into bold spans, and the &amp; entity is shown as
        // a plain ampersand.
        tvTerms.text = Html.fromHtml(termsText, Html.FROM_HTML_MODE_LEGACY)
        
        // Only allow numbers and restrict first digit to 6, 7, 8, or 9
        val inputFilters = arrayOf(
            InputFilter.LengthFilter(10), // Max 10 digits
            object : InputFilter {
                // Returning null keeps the proposed text and returning an empty string drops it,
                // so each branch below accepts or discards the whole inserted run.
                override fun filter(
                    source: CharSequence?,
                    start: Int,
                    end: Int,
                    dest: Spanned?,
                    dstart: Int,
                    dend: Int
                ): CharSequence? {
                    // An empty source is a deletion, which is accepted without checking the
                    // leading digit; updateButtonState repeats that check so the button still
                    // follows the rule.
                    if (source == null || source.isEmpty()) return null
                    
                    // Allow only numeric input
                    val newText = source.toString()
                    // A pasted run with any non-digit, such as "98 76", is dropped entirely rather
                    // than stripped.
                    if (!newText.matches("\\d+".toRegex())) {
                        return ""
                    }
                    
                    // Get the current text that will result from this change
                    val currentText = dest?.toString() ?: ""
                    // Builds the text the field would hold after this edit by splicing the
                    // insertion into the range dstart..dend of the current content.
                    val resultingText = StringBuilder(currentText)
                        .replace(dstart, dend, newText)
                        .toString()
                    
                    // If the resulting text is not empty and doesn't start with 6, 7, 8, or 9, reject it
                    if (resultingText.isNotEmpty() && (dstart == 0 || currentText.isEmpty())) {
                        val firstChar = resultingText[0]
                        if (!"6789".contains(firstChar)) {
                            return ""
                        }
                    }
                    
                    return null // Accept the input
                }
            }
        )
        // LengthFilter is listed first, so it trims overlong input before the digit filter sees
        // it.
        etMobileNumber.filters = inputFilters
        
        // helper to update appearance based on input validity
        fun updateButtonState(text: String) {
            // For example, "9876543210" enables the button, while "98765" or ten digits starting
            // with 5 disable it.
            val isValid = text.length == 10 && text.isNotEmpty() && "6789".contains(text[0])
            btnGetOtp.isEnabled = isValid
            // Change background color for enabled/disabled state visually
            val color = if (isValid) 0xFFA63B3D.toInt() else 0xFFD3D3D3.toInt()
            // Tinting the background with one of two fixed colours makes the disabled state
            // visible as well as setting isEnabled.
            btnGetOtp.backgroundTintList = android.content.res.ColorStateList.valueOf(color)
        }
        
        // Enable/disable Get OTP button based on input (10 digits required + first digit validation)
        etMobileNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit, including deletions, so the button state always follows
                // the current text.
                updateButtonState(s?.toString() ?: "")
            }
        })
        
        // Clear any existing text and ensure fresh start
        etMobileNumber.text?.clear()
        
        // Set focus to the input field and show keyboard after a delay
        etMobileNumber.requestFocus()
        
        // Set window soft input mode using window flags
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        
        // Show keyboard after layout is ready
        etMobileNumber.postDelayed({
            // The 100 ms delay lets the view attach and take focus before the keyboard is
            // requested; SHOW_IMPLICIT asks for the keyboard without forcing it.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(etMobileNumber, InputMethodManager.SHOW_IMPLICIT)
        }, 100)
        
        // Kept so the finally block can restore the label after it was changed to "Sending...".
        val defaultButtonText = "Get OTP"
        btnGetOtp.setOnClickListener {
            // Only the length is re-checked here; the digit and leading-digit rules were applied
            // while typing.
            val mobileNumber = etMobileNumber.text.toString().trim()
            // Validate mobile number (must be 10 digits)
            if (mobileNumber.length != 10) {
                return@setOnClickListener
            }
            
            // The as? cast yields null when application is not a NorleliaApp, and any exception
            // while reading authRepository is logged and also becomes null, so both cases reach
            // the toast branch below.
            val authRepository = try {
                (application as? NorleliaApp)?.authRepository
            } catch (e: Exception) {
                ErrorLogger.logException("LoginActivity.getAuthRepository", e)
                null
            }
            
            if (authRepository == null) {
                ErrorLogger.logWarn("LoginActivity", "authRepository is null")
                Toast.makeText(this, "Unable to send OTP. Please restart the app.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            
            // Disabling the button before launching stops a second tap from starting a parallel
            // request.
            btnGetOtp.isEnabled = false
            btnGetOtp.setText("Sending...")
            lifecycleScope.launch {
                try {
                    // sendOtp runs on the IO dispatcher so the call does not block the main
                    // thread; the +91 country code is passed separately from the ten digits.
                    val result = withContext(Dispatchers.IO) {
                        authRepository.sendOtp("+91", mobileNumber)
                    }
                    withContext(Dispatchers.Main) {
                        when (result) {
                            is AuthResult.Success -> {
                                // The next screen receives the full number with the same +91
                                // prefix, plus result.data under the expires_in_seconds key.
                                val phone = "+91$mobileNumber"
                                val intent = Intent(this@LoginActivity, VerifyOtpActivity::class.java).apply {
                                    putExtra("phone_number", phone)
                                    putExtra("expires_in_seconds", result.data)
                                }
                                startActivity(intent)
                                // Passing 0, 0 suppresses the transition animation.
                                overridePendingTransition(0, 0)
                            }
                            is AuthResult.Error -> {
                                ErrorLogger.logAuthError("LoginActivity.sendOtp", result.code, result.message, result.httpStatus)
                                // AuthErrorMessages maps the result code and server message to the
                                // text shown to the user.
                                val msg = AuthErrorMessages.userMessage(result.code, result.message)
                                Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
                            }
                            is AuthResult.NetworkError -> {
                                // A SocketTimeoutException gets its own hint, separate from other
                                // connection failures.
                                ErrorLogger.logNetworkError("LoginActivity.sendOtp", result.exception)
                                // Give a more specific hint when request timed out (SocketTimeoutException)
                                val msg = if (result.exception is java.net.SocketTimeoutException) {
                                    "Server not responding. Check: (1) Auth server running on your PC at port 3001, (2) Phone and PC on same Wi‑Fi, (3) Firewall allows port 3001."
                                } else {
                                    "Cannot reach server. Check Wi‑Fi and that auth service is running at 192.168.0.97:3001."
                                }
                                Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception thrown while sending or handling the result is logged, and its
                    // message, or a fallback, is shown.
                    ErrorLogger.logException("LoginActivity.sendOtp", e)
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@LoginActivity, "Error: ${e.message ?: "Please try again."}", Toast.LENGTH_LONG).show()
                    }
                } finally {
                    // Runs after success, error and exception alike, so the button is re-enabled
                    // and relabelled even when VerifyOtpActivity has already been started.
                    withContext(Dispatchers.Main) {
                        btnGetOtp.isEnabled = true
                        btnGetOtp.setText(defaultButtonText)
                    }
                }
            }
        }
    }
}
