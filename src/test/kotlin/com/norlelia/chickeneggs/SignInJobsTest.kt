/*
 * Drives the sign-in screens end to end under Robolectric against the local Backend servers:
 * splash routing, sending a code from login, entering and resending it on verify, and saving the
 * profile. SignInSupport holds the shared number and a blocking profile read; each test starts
 * from freshApp and moves between screens with follow, running the main looper with idleFor or
 * idleUntil while replies arrive.
 */
package com.norlelia.chickeneggs

import android.content.Intent
import com.norlelia.chickeneggs.SignInSupport.PHONE
import com.norlelia.chickeneggs.SignInSupport.profile
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.norlelia.chickeneggs.data.api.CreateAddressRequest
import com.norlelia.chickeneggs.data.api.CustomerProfile
import com.norlelia.chickeneggs.data.repository.CustomerResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.time.Duration
import java.util.Locale

/** Helpers of the sign-in tests. */
object SignInSupport {
    /**
     * Ten digits starting with 9, so it passes Backend's phone check of [6-9] followed by nine
     * digits.
     */
    const val PHONE = "9876543210"

    /** The profile as the stand-in serves it, read through the app's CustomerRepository. */
    fun profile(app: NorleliaApp): CustomerProfile =
        (runBlocking { app.customerRepository.getProfile() } as CustomerResult.Success).data
}

@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {

    /**
     * Runs the main looper's tasks that fall due within ms of simulated time, unlike idleUntil,
     * which also waits in real time.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun launchRoutesLiveCompleteSessionToMainAndFailedRefreshToLogin() {
        val app = freshApp()
        signIn(app, PHONE)
        runBlocking {
            app.customerRepository.updateProfile("Asha Rao", null, null, null)
            app.customerRepository.createAddress(CreateAddressRequest("Home", addressLine1 = "1 Main Road", city = "Hyderabad",
                state = "Telangana", pincode = "500001", lat = 17.38, lng = 78.48))
        }
        var splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleFor(2000)
        follow(splash, MainActivity::class.java)

        Backend.reset() // the server no longer knows the stored refresh token
        splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleFor(2000)
        follow(splash, LoginActivity::class.java)
    }

    @Test
    fun logInOpensVerifyWithFullNumberAndToastsTheServersRefusal() {
        freshApp()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val number = login.findViewById<EditText>(R.id.et_mobile_number)
        val getOtp = login.findViewById<MaterialButton>(R.id.btn_get_otp)
        number.setText(PHONE)
        assertTrue(getOtp.isEnabled)
        getOtp.performClick()
        // Edited while the code is on its way (deleting leading digits is never filtered): "5432101234" is
        // disabled by the watcher, but the finished send enables the button again without a check.
        number.text.delete(0, 4)
        // Deleting "9876" and appending "1234" gives "5432101234", which starts with 5 and so
        // fails Backend's [6-9] rule.
        number.text.append("1234")
        val verify = follow(login, VerifyOtpActivity::class.java)
        // The extra holds the number as it was when the first code was sent, not the edited text.
        assertEquals("+91$PHONE", verify.intent.getStringExtra("phone_number"))
        idleUntil { getOtp.isEnabled }
        // This send carries "5432101234", which Backend refuses with 400 "Invalid phone number".
        getOtp.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Please check your input.", ShadowToast.getTextOfLatestToast()) // the stand-in's VALIDATION_ERROR
    }

    @Test
    fun verifyOtpShowsWrongCodeInlineResendsAfterTimerAndRoutesNewCustomerToProfile() {
        val app = freshApp()
        // Requests the first code straight through the repository before the verify screen opens.
        runBlocking { app.authRepository.sendOtp("+91", PHONE) }
        val first = Backend.lastOtp(PHONE)!!
        val intent = Intent(app, VerifyOtpActivity::class.java).putExtra("phone_number", "+91$PHONE")
        val verify = Robolectric.buildActivity(VerifyOtpActivity::class.java, intent).setup().get()
        val boxes = listOf(R.id.et_otp_1, R.id.et_otp_2, R.id.et_otp_3, R.id.et_otp_4, R.id.et_otp_5, R.id.et_otp_6)
        fun enter(code: String) {
            boxes.forEachIndexed { i, id -> verify.findViewById<EditText>(id).setText(code.substring(i, i + 1)) }
            verify.findViewById<View>(R.id.btn_verify).performClick()
        }
        val error = verify.findViewById<TextView>(R.id.tv_otp_error)
        // Adds 1 to the last digit modulo 10, so the code always differs: "482919" becomes
        // "482910". Backend counts one miss and returns OTP_INVALID.
        enter(first.take(5) + ((first.last() - '0' + 1) % 10))
        idleUntil { error.isShown }
        assertEquals("Invalid OTP. Please try again.", error.text.toString())
        assertFalse(verify.isFinishing)

        val resend = verify.findViewById<TextView>(R.id.tv_resend_otp)
        assertFalse(resend.isClickable)
        // Thirty seconds of looper time runs the resend countdown out; no real time passes.
        idleFor(30_000)
        assertEquals("Resend OTP", resend.text.toString())
        resend.performClick()
        // Backend replaces the stored code with a fresh one whose miss count starts at zero.
        idleUntil { ShadowToast.getTextOfLatestToast() == "OTP sent again." }
        enter(Backend.lastOtp(PHONE)!!)
        // Advancing the looper 100 ms a turn lets delayed work run until the success view shows
        // and the activity is finishing.
        idleUntil(stepMs = 100) { verify.findViewById<View>(R.id.ll_success).isShown && verify.isFinishing }
        // This number had no customer before, so Backend created one with an empty name on verify,
        // and the app is expected to ask for a profile.
        follow(verify, CompleteProfileActivity::class.java)
    }

    @Test
    fun completeProfileRefusesBadDateUnsentThenSavesAndMovesToLocation() {
        val app = freshApp()
        signIn(app, PHONE)
        val screen = Robolectric.buildActivity(CompleteProfileActivity::class.java).setup().get()
        val save = screen.findViewById<MaterialButton>(R.id.btn_save)
        idleUntil { save.isEnabled }
        screen.findViewById<EditText>(R.id.et_name).setText("Asha Rao")
        screen.findViewById<EditText>(R.id.et_email).setText("asha@example.com")
        // Position 2 is expected to be sent as FEMALE.
        screen.findViewById<Spinner>(R.id.spinner_gender).setSelection(2)
        val dob = screen.findViewById<EditText>(R.id.et_dob)
        dob.setText("31/13/1990")
        // Runs posted tasks now, without moving the clock, before saving.
        idleFor(0)
        save.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid date."))
        assertEquals("", profile(app).name) // nothing was sent

        dob.setText("15/01/1990")
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("fa")) // a locale with its own digits: the API still gets ASCII ones
        // In Java regex \d matches only ASCII digits, so a date written with Persian digits would
        // fail Backend's YYYY-MM-DD check.
        try { save.performClick() } finally { Locale.setDefault(locale) }
        follow(screen, AccessLocationActivity::class.java)
        val p = profile(app)
        // The day/month/year entry reaches the API as 1990-01-15.
        assertEquals(listOf("Asha Rao", "asha@example.com", "FEMALE", "1990-01-15"), listOf(p.name, p.email, p.gender, p.dob))
    }
}
