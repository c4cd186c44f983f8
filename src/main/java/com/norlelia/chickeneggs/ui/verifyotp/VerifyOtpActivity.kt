/*
 * Screen for entering a five-digit one-time code sent to the phone given in the intent extras.
 * Five single-character boxes move focus forward as digits are typed. Verify joins the first
 * character of each box, rejects incomplete input, and sends the code with the phone details to
 * the auth repository. On success the task is replaced by the main screen. On failure the button
 * is re-enabled and an error toast is shown. Resend requests a new code for the same phone, and
 * Skip opens the main screen without verifying.
 */
package com.norlelia.chickeneggs.ui.verifyotp

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.norlelia.chickeneggs.NorleliaApp
import com.norlelia.chickeneggs.R
import com.norlelia.chickeneggs.data.repository.AuthResult
import com.norlelia.chickeneggs.MainActivity
import com.norlelia.chickeneggs.util.AuthErrorMessages
import kotlinx.coroutines.launch

class VerifyOtpActivity : AppCompatActivity() {

    private val repo get() = (application as NorleliaApp).authRepository

    private var phoneCountryCode: String = "+91"
    private var phoneNumber: String = ""
    private var resendCooldownSeconds: Int = 60

    /**
     * Extra keys that the caller must use when starting this screen.
     */
    companion object {
        const val EXTRA_PHONE_COUNTRY_CODE = "phone_country_code"
        const val EXTRA_PHONE_NUMBER = "phone_number"
        const val EXTRA_OTP_EXPIRES_SECONDS = "otp_expires_seconds"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.verifyotp_activity)

        // A missing country code falls back to "+91", and a missing number falls back to an empty
        // string.
        phoneCountryCode = intent.getStringExtra(EXTRA_PHONE_COUNTRY_CODE) ?: "+91"
        phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER) ?: ""
        resendCooldownSeconds = intent.getIntExtra(EXTRA_OTP_EXPIRES_SECONDS, 300)
            .coerceAtMost(300)

        findViewById<TextView>(R.id.tv_mobile_number).text = formatPhoneDisplay(phoneCountryCode, phoneNumber)

        setupOtpBoxes()

        findViewById<Button>(R.id.btn_verify).setOnClickListener { verifyOtp() }
        findViewById<TextView>(R.id.tv_resend).setOnClickListener { resendOtp() }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        findViewById<TextView>(R.id.tv_skip).setOnClickListener {
            openMainAsGuest()
        }
    }

    /**
     * Splits only ten-digit numbers, e.g. "+91" and "0123456789" give "+91 01234 56789"; any other
     * length is joined as is, e.g. "+91 12345".
     */
    private fun formatPhoneDisplay(cc: String, num: String): String {
        return if (num.length == 10) {
            "$cc ${num.take(5)} ${num.drop(5)}"
        } else {
            "$cc $num"
        }
    }

    /**
     * Each watcher moves focus forward when its box holds exactly one character; deleting text
     * never moves focus back.
     */
    private fun setupOtpBoxes() {
        val boxIds = listOf(R.id.otp_1, R.id.otp_2, R.id.otp_3, R.id.otp_4, R.id.otp_5)
        val boxes = boxIds.map { findViewById<EditText>(it) }

        boxes.forEachIndexed { i, edit ->
            edit.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Move focus to the next box once a digit is entered
                    if (s?.length == 1 && i < boxes.size - 1) {
                        boxes[i + 1].requestFocus()
                    }
                }
                override fun afterTextChanged(s: Editable?) {}
            })
        }

        boxes.firstOrNull()?.requestFocus()
    }

    /**
     * Uses the same five ids as setupOtpBoxes and keeps only the first character of each box.
     * Empty boxes add nothing, so digits 1, 2, empty, 4, 5 give "1245", which fails the length
     * check in verifyOtp.
     */
    private fun getOtpDigits(): String {
        val boxIds = listOf(R.id.otp_1, R.id.otp_2, R.id.otp_3, R.id.otp_4, R.id.otp_5)
        return boxIds.map { id ->
            findViewById<EditText>(id).text?.toString()?.firstOrNull()?.toString() ?: ""
        }.joinToString("")
    }

    private fun getOtpLength(): Int = 5

    private fun verifyOtp() {
        val otp = getOtpDigits()
        // Must agree with the number of box ids, or a complete code can never pass.
        if (otp.length != getOtpLength()) {
            Toast.makeText(this, "Enter all ${getOtpLength()} digits", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabled while the request runs so repeated taps cannot send duplicate verifications;
        // only the error branches enable it again, because success finishes this screen.
        findViewById<Button>(R.id.btn_verify).isEnabled = false
        lifecycleScope.launch {
            when (val result = repo.verifyOtp(phoneCountryCode, phoneNumber, otp)) {
                is AuthResult.Success -> {
                    // Clearing the task keeps Back from returning to this screen or the login flow
                    // after verification.
                    startActivity(Intent(this@VerifyOtpActivity, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }
                is AuthResult.Error -> {
                    findViewById<Button>(R.id.btn_verify).isEnabled = true
                    Toast.makeText(
                        this@VerifyOtpActivity,
                        AuthErrorMessages.userMessage(result.code, result.message),
                        Toast.LENGTH_LONG
                    ).show()
                }
                is AuthResult.NetworkError -> {
                    findViewById<Button>(R.id.btn_verify).isEnabled = true
                    Toast.makeText(this@VerifyOtpActivity, "Network error. Check connection.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun resendOtp() {
        lifecycleScope.launch {
            // Success, server error and network failure each produce a different toast; the phone
            // details are the ones read in onCreate.
            when (val result = repo.sendOtp(phoneCountryCode, phoneNumber)) {
                is AuthResult.Success -> {
                    Toast.makeText(this@VerifyOtpActivity, "OTP sent again", Toast.LENGTH_SHORT).show()
                    resendCooldownSeconds = result.data.coerceAtMost(300)
                }
                is AuthResult.Error -> Toast.makeText(
                    this@VerifyOtpActivity,
                    AuthErrorMessages.userMessage(result.code, result.message),
                    Toast.LENGTH_LONG
                ).show()
                is AuthResult.NetworkError -> Toast.makeText(this@VerifyOtpActivity, "Network error.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Replaces the task with the main screen without verifying the code, so it opens with no new
     * session.
     */
    private fun openMainAsGuest() {
        startActivity(Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
