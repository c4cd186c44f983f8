/*
 * Collects a six-digit one-time code typed one character per field, sends it with the phone number
 * from the launching intent to the app's auth repository, and routes the user onward once it is
 * accepted. Text watchers move focus between the fields, while several delayed posts and a
 * window-focus hook raise the keyboard on the first field only while it is still empty. A
 * countdown timer gates the resend label: a successful resend restarts it, and a failed one makes
 * the label clickable again at once. After a successful verify the success panel shows, and 1500
 * ms later profile and address checks choose the next screen.
 */
package com.norlelia.chickeneggs

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.norlelia.chickeneggs.data.repository.AuthResult
import com.norlelia.chickeneggs.data.repository.CustomerResult
import com.norlelia.chickeneggs.util.AuthErrorMessages
import com.norlelia.chickeneggs.util.ErrorLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VerifyOtpActivity : AppCompatActivity() {

    private lateinit var etOtp1: EditText
    private lateinit var etOtp2: EditText
    private lateinit var etOtp3: EditText
    private lateinit var etOtp4: EditText
    private lateinit var etOtp5: EditText
    private lateinit var etOtp6: EditText
    private lateinit var llSuccess: LinearLayout
    private lateinit var btnVerify: MaterialButton
    private lateinit var tvEdit: TextView
    private lateinit var tvResendOtp: TextView
    private lateinit var tvOtpError: TextView
    /**
     * Holds the running countdown so startResendTimer can cancel the previous one before
     * restarting and onDestroy can stop it; null before the first start and after destroy.
     */
    private var resendTimer: CountDownTimer? = null
    /**
     * startResendTimer multiplies this by 1000, so 30 gives a 30000 ms timer ticking every 1000
     * ms.
     */
    private val resendCooldownSeconds = 30L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_otp)

        etOtp1 = findViewById(R.id.et_otp_1)
        etOtp2 = findViewById(R.id.et_otp_2)
        etOtp3 = findViewById(R.id.et_otp_3)
        etOtp4 = findViewById(R.id.et_otp_4)
        etOtp5 = findViewById(R.id.et_otp_5)
        etOtp6 = findViewById(R.id.et_otp_6)
        llSuccess = findViewById(R.id.ll_success)
        btnVerify = findViewById(R.id.btn_verify)
        tvEdit = findViewById(R.id.tv_edit)
        tvResendOtp = findViewById(R.id.tv_resend_otp)
        tvOtpError = findViewById(R.id.tv_otp_error)

        // The verify handler reads the same extra with the same fallback, so the number shown here
        // is the number that gets verified.
        val phoneNumber = intent.getStringExtra("phone_number") ?: "+919000000000"
        findViewById<TextView>(R.id.tv_phone).text = phoneNumber

        // Must run after the six fields are bound above, because it captures them in a list.
        setupOtpInputs()
        // Focus first OTP field and show keyboard
        etOtp1.requestFocus()
        showKeyboardMultipleAttempts()

        tvEdit.setOnClickListener { finish() }

        tvResendOtp.setOnClickListener {
            if (!tvResendOtp.isClickable) return@setOnClickListener
            performResendOtp()
        }

        // OTP cooldown: show "Resend OTP in 30s", then "Resend OTP" (only after timer ends).
        // Started after setOnClickListener, which would make the label clickable again.
        startResendTimer()

        btnVerify.setOnClickListener {
            hideOtpError()
            // Joins the fields in order, so any empty field shortens the code; anything other than
            // six characters makes the click do nothing and shows no message.
            val otpCode = ("" + etOtp1.text + etOtp2.text + etOtp3.text + etOtp4.text + etOtp5.text + etOtp6.text).trim()
            if (otpCode.length != 6) return@setOnClickListener
            val phoneFull = intent.getStringExtra("phone_number") ?: "+919000000000"
            // Both branches use "+91" as the country code. For example, "+91 9876543210" loses its
            // prefix and is trimmed to "9876543210". "09876543210" keeps only its digits and is
            // cut to ten, giving "0987654321".
            val (countryCode, number) = if (phoneFull.startsWith("+91")) {
                "+91" to phoneFull.removePrefix("+91").trim()
            } else {
                "+91" to phoneFull.filter { it.isDigit() }.take(10)
            }
            // Only the "+91" branch can fail here, because inner spaces survive the trim: "+91
            // 98765 43210" leaves 11 characters and is rejected.
            if (number.length != 10) {
                Toast.makeText(this, "Invalid phone number.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val app = application as? NorleliaApp
            // If the application has no auth repository, the click returns before the button is
            // disabled.
            val repo = app?.authRepository ?: return@setOnClickListener
            // Disabled for the duration of the request so a second tap cannot start a concurrent
            // verify; the result handler turns it back on.
            btnVerify.isEnabled = false
            lifecycleScope.launch {
                // The repository call runs on the IO dispatcher inside lifecycleScope, so the
                // coroutine is cancelled if the activity is destroyed first.
                val result = withContext(Dispatchers.IO) { repo.verifyOtp(countryCode, number, otpCode) }
                withContext(Dispatchers.Main) {
                    btnVerify.isEnabled = true
                    when (result) {
                        is AuthResult.Success -> {
                            hideOtpError()
                            // The code is used up: verify stays off while the success panel shows.
                            btnVerify.isEnabled = false
                            llSuccess.visibility = View.VISIBLE
                            // The 1500 ms delay keeps the success panel on screen before
                            // checkProfileAndNavigate replaces the activity.
                            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                                checkProfileAndNavigate()
                            }, 1500)
                        }
                        is AuthResult.Error -> {
                            ErrorLogger.logAuthError("VerifyOtpActivity.verifyOtp", result.code, result.message, result.httpStatus)
                            // The mapped message is shown both inline and as a toast.
                            val msg = AuthErrorMessages.userMessage(result.code, result.message)
                            showOtpError(msg)
                            Toast.makeText(this@VerifyOtpActivity, msg, Toast.LENGTH_LONG).show()
                        }
                        is AuthResult.NetworkError -> {
                            // Network failures only toast; the inline error stays hidden because
                            // the click cleared it.
                            ErrorLogger.logNetworkError("VerifyOtpActivity.verifyOtp", result.exception)
                            Toast.makeText(this@VerifyOtpActivity, "Network error. Check connection.", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    private fun setupOtpInputs() {
        val otpFields = listOf(etOtp1, etOtp2, etOtp3, etOtp4, etOtp5, etOtp6)
        // Each watcher captures its own index, which decides which neighbour receives focus.
        otpFields.forEachIndexed { index, editText ->
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Any edit clears the inline error. A field reaching exactly one character moves
                // focus to the next field, except for the last field. A field becoming empty moves
                // focus back, except for the first. For example, deleting the digit in the third
                // field focuses the second.
                override fun afterTextChanged(s: Editable?) {
                    hideOtpError()
                    if (s != null && s.length == 1 && index < otpFields.size - 1) {
                        otpFields[index + 1].requestFocus()
                    } else if (s != null && s.length == 0 && index > 0) {
                        otpFields[index - 1].requestFocus()
                    }
                }
            })
        }
    }

    private fun showOtpError(message: String) {
        tvOtpError.text = message
        tvOtpError.visibility = View.VISIBLE
    }

    private fun hideOtpError() {
        tvOtpError.visibility = View.GONE
    }

    /**
     * Makes three staggered attempts: one posted right after layout, one at 200 ms using a forced
     * toggle, and one at 500 ms. The later two act only while the first field is empty and the
     * input method is not active for it, so they stay out of the way once typing starts.
     */
    private fun showKeyboardMultipleAttempts() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        
        // Attempt 1: Immediately with flag
        etOtp1.post {
            etOtp1.requestFocus()
            imm.showSoftInput(etOtp1, InputMethodManager.SHOW_IMPLICIT)
        }
        
        // Attempt 2: After 200ms
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            if (etOtp1.text.isNullOrEmpty()) {
                // Only show if field is still empty (user hasn't started typing)
                if (!imm.isActive(etOtp1)) {
                    etOtp1.requestFocus()
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                }
            }
        }, 200)
        
        // Attempt 3: After 500ms
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            if (etOtp1.text.isNullOrEmpty()) {
                // Only show if field is still empty
                if (!imm.isActive(etOtp1)) {
                    etOtp1.requestFocus()
                    imm.showSoftInput(etOtp1, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }, 500)
    }

    /**
     * Runs every time the window regains focus, including on return from another screen. After 100
     * ms it repeats the empty-and-inactive check before requesting the keyboard.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // When window gains focus (after transition completes), show keyboard
        if (hasFocus) {
            etOtp1.postDelayed({
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                if (etOtp1.text.isNullOrEmpty() && !imm.isActive(etOtp1)) {
                    etOtp1.requestFocus()
                    imm.showSoftInput(etOtp1, InputMethodManager.SHOW_IMPLICIT)
                }
            }, 100)
        }
    }

    /**
     * Cancelling stops further ticks from writing to the label after the activity is gone.
     */
    override fun onDestroy() {
        resendTimer?.cancel()
        resendTimer = null
        super.onDestroy()
    }

    /**
     * Cancelling first prevents two timers from writing the label. The label is made unclickable
     * and given its text immediately rather than waiting for the first tick.
     */
    private fun startResendTimer() {
        resendTimer?.cancel()
        tvResendOtp.isClickable = false
        tvResendOtp.isFocusable = false
        tvResendOtp.text = "Resend OTP in ${resendCooldownSeconds}s"
        val millis = resendCooldownSeconds * 1000
        resendTimer = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division rounds down, so 29999 ms remaining shows "29s".
                val sec = (millisUntilFinished / 1000).toInt()
                tvResendOtp.text = "Resend OTP in ${sec}s"
            }
            // Only this callback, or a failed resend, makes the label clickable again.
            override fun onFinish() {
                tvResendOtp.text = "Resend OTP"
                tvResendOtp.isClickable = true
                tvResendOtp.isFocusable = true
            }
        }.apply { start() }
    }

    /**
     * Unlike verify, a missing phone extra has no fallback here. A missing extra, a number that is
     * not ten characters, or a missing repository each returns silently, using the same number
     * split as verify.
     */
    private fun performResendOtp() {
        val phoneFull = intent.getStringExtra("phone_number") ?: return
        val (countryCode, number) = if (phoneFull.startsWith("+91")) {
            "+91" to phoneFull.removePrefix("+91").trim()
        } else {
            "+91" to phoneFull.filter { it.isDigit() }.take(10)
        }
        if (number.length != 10) return
        val app = application as? NorleliaApp
        val repo = app?.authRepository ?: return
        // The label stays unclickable while the request runs. On success, startResendTimer keeps
        // it locked for a new cooldown; on either failure it is re-enabled with no cooldown.
        tvResendOtp.isClickable = false
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { repo.sendOtp(countryCode, number) }
            withContext(Dispatchers.Main) {
                when (result) {
                    is AuthResult.Success -> {
                        Toast.makeText(this@VerifyOtpActivity, "OTP sent again.", Toast.LENGTH_SHORT).show()
                        startResendTimer()
                    }
                    is AuthResult.Error -> {
                        ErrorLogger.logAuthError("VerifyOtpActivity.resendOtp", result.code, result.message, result.httpStatus)
                        Toast.makeText(this@VerifyOtpActivity, AuthErrorMessages.userMessage(result.code, result.message), Toast.LENGTH_LONG).show()
                        tvResendOtp.isClickable = true
                        tvResendOtp.isFocusable = true
                    }
                    is AuthResult.NetworkError -> {
                        ErrorLogger.logNetworkError("VerifyOtpActivity.resendOtp", result.exception)
                        Toast.makeText(this@VerifyOtpActivity, "Network error. Try again.", Toast.LENGTH_LONG).show()
                        tvResendOtp.isClickable = true
                        tvResendOtp.isFocusable = true
                    }
                }
            }
        }
    }

    /**
     * Checks things in this order. With no customer repository it goes straight to the main
     * screen. A failed profile fetch or a blank name opens profile completion. A failed or empty
     * address list opens location access, and otherwise the main screen opens. Every route clears
     * the task and finishes this activity, so Back cannot return here.
     */
    private fun checkProfileAndNavigate() {
        val app = application as? NorleliaApp
        val customerRepo = app?.customerRepository ?: run {
            navigateToMain()
            return
        }
        lifecycleScope.launch {
            val profileResult = withContext(Dispatchers.IO) { customerRepo.getProfile() }
            // Any non-success result is treated the same as an incomplete profile.
            if (profileResult !is CustomerResult.Success) {
                val intent = Intent(this@VerifyOtpActivity, CompleteProfileActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
                finish()
                return@launch
            }
            val profile = profileResult.data
            if (profile.name.isNullOrBlank()) {
                val intent = Intent(this@VerifyOtpActivity, CompleteProfileActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
                finish()
                return@launch
            }
            // Addresses are fetched only after the profile is known to have a name.
            val addrResult = withContext(Dispatchers.IO) { customerRepo.listAddresses() }
            if (addrResult is CustomerResult.Success) {
                val addresses = addrResult.data
                if (addresses.isEmpty()) {
                    val intent = Intent(this@VerifyOtpActivity, AccessLocationActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    startActivity(intent)
                    finish()
                } else {
                    navigateToMain()
                }
            } else {
                // A failed address lookup is handled the same way as an empty list.
                val intent = Intent(this@VerifyOtpActivity, AccessLocationActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Clears the task so the verify and login screens are not left underneath the main screen.
     */
    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }
}
