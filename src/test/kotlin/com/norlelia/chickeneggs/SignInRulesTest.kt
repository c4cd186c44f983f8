/*
 * Checks AuthRepository and CustomerRepository rules against the local Backend: token refresh and
 * session loss, offline errors, the mapping of server codes to user messages, the profile screen's
 * date format, and the checks made before and after a profile update is sent.
 */
package com.norlelia.chickeneggs

import android.widget.EditText
import com.google.android.material.button.MaterialButton
import com.norlelia.chickeneggs.SignInSupport.PHONE
import com.norlelia.chickeneggs.SignInSupport.profile
import com.norlelia.chickeneggs.data.repository.AuthResult
import com.norlelia.chickeneggs.data.repository.CustomerResult
import com.norlelia.chickeneggs.util.AuthErrorMessages.userMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class SignInRulesTest {

    @Test
    fun rejectedAccessTokenIsRefreshedOnceAndRetriedAndAFailedRefreshEndsTheSession() = runBlocking {
        val app = freshApp()
        signIn(app, PHONE)
        val repo = app.authRepository
        val before = repo.getTokenManager().accessToken
        // Sets every access expiry to 0, so Backend rejects the token with 401 UNAUTHORIZED and
        // me() is expected to refresh once and retry.
        Backend.expireAccessTokens()
        assertEquals(PHONE, (repo.me() as AuthResult.Success).data.phoneNumber)
        // Backend's refresh spends the old refresh token and issues a new pair in the same family.
        assertNotEquals(before, repo.getTokenManager().accessToken)

        Backend.reset() // the stored refresh token is now unknown to the server
        // With no sessions left the refresh itself gets 401 REFRESH_TOKEN_INVALID, which ends the
        // local session.
        assertEquals("REFRESH_TOKEN_INVALID", (repo.me() as AuthResult.Error).code)
        assertFalse(repo.hasSession())
    }

    @Test
    fun unreachableServerIsANetworkErrorAndLogoutStillEndsTheLocalSession() = runBlocking {
        val app = freshApp()
        signIn(app, PHONE)
        Backend.stop()
        assertTrue(app.authRepository.me() is AuthResult.NetworkError)
        // Logout reports the network error yet is expected to clear the tokens locally.
        assertTrue(app.authRepository.logout() is AuthResult.NetworkError)
        assertFalse(app.authRepository.hasSession())
    }

    @Test
    fun serverCodesMapToUserMessagesAndUnknownOnesToTheServersText() = runBlocking {
        val repo = freshApp().authRepository
        repo.sendOtp("+91", PHONE)
        val code = Backend.lastOtp(PHONE)!!
        // Five misses; "000000" is swapped for "111111" in the rare case it is the real code.
        // Backend checks the miss count before comparing, so the correct code is then refused with
        // 429 OTP_ATTEMPTS_EXCEEDED.
        repeat(5) { repo.verifyOtp("+91", PHONE, "000000".takeIf { it != code } ?: "111111") }
        val locked = repo.verifyOtp("+91", PHONE, code) as AuthResult.Error
        assertEquals("Too many wrong attempts. Request a new code.", userMessage(locked.code, locked.message))
        repo.sendOtp("+91", PHONE)
        // The new send resets the miss count; expiring it makes the fresh code fail with
        // OTP_EXPIRED.
        Backend.expireOtps()
        val expired = repo.verifyOtp("+91", PHONE, Backend.lastOtp(PHONE)!!) as AuthResult.Error
        assertEquals("Code expired. Request a new code.", userMessage(expired.code, expired.message))
        assertEquals("Session expired. Please sign in again.", userMessage("REFRESH_TOKEN_INVALID", "x"))
        // Codes match case-sensitively: lowercase "otp_invalid" is unknown, so the server's text
        // is shown.
        assertEquals("Server text", userMessage("otp_invalid", "Server text"))
        assertEquals("Something went wrong. Try again.", userMessage("TEAPOT", " "))
    }

    @Test
    fun profileScreenShowsApiDateAsDayMonthYearAndSlashesTypedDigits() {
        val app = freshApp()
        signIn(app, PHONE)
        runBlocking { app.customerRepository.updateProfile(null, null, null, "1992-05-09") }
        val screen = Robolectric.buildActivity(CompleteProfileActivity::class.java).setup().get()
        idleUntil { screen.findViewById<MaterialButton>(R.id.btn_save).isEnabled }
        val dob = screen.findViewById<EditText>(R.id.et_dob)
        assertEquals("09/05/1992", dob.text.toString())
        dob.setText("")
        "15011990".forEach { dob.append(it.toString()) }
        assertEquals("15/01/1990", dob.text.toString())
    }

    @Test
    fun profileUpdateIsCheckedBeforeSendingAndServerDetailsJoinTheMessage() = runBlocking {
        val app = freshApp()
        signIn(app, PHONE)
        val repo = app.customerRepository
        fun CustomerResult<*>.message() = (this as CustomerResult.Error).message
        // These three messages come from the repository's own checks before any request.
        assertEquals("At least one field required", repo.updateProfile(null, null, null, null).message())
        assertEquals("Date must be in YYYY-MM-DD format (e.g., 1990-01-15)", repo.updateProfile("Asha", null, null, "15/01/1990").message())
        assertEquals("Invalid email format", repo.updateProfile("Asha", "asha@example", null, null).message())
        assertEquals("", profile(app).name) // none of them was sent

        // 2000-02-31 matches YYYY-MM-DD and so passes the client, but LocalDate.parse rejects it
        // on Backend, which answers 400 with one detail.
        val refused = repo.updateProfile("Asha", null, null, "2000-02-31") as CustomerResult.Error
        assertEquals(400, refused.httpStatus)
        // The repository joins the message and the detail's text, separated by a blank line.
        assertEquals("Validation failed\n\nDate of birth must be a real date as YYYY-MM-DD", refused.message)
        Backend.deleteAccount(PHONE)
        val gone = repo.updateProfile("Asha", null, null, null) as CustomerResult.Error
        assertTrue(gone.httpStatus == 409 && gone.message.contains("deleted") && gone.message.contains("account"))
    }
}
