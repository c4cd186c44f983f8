/*
 * Robolectric tests of SplashActivity's routing when no session is stored. The splash waits two
 * seconds and then opens LoginActivity. Leaving the splash before that opens nothing. The main
 * looper is advanced by hand to step across the two-second mark.
 */
package com.norlelia.chickeneggs

import android.widget.EditText
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun withoutSessionSplashOpensLoginAfterTwoSeconds() {
        freshApp()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // At 1.9 s the splash is still waiting; another 0.2 s crosses the two-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val login = follow(splash, LoginActivity::class.java)
        assertTrue(splash.isFinishing)
        assertTrue(login.findViewById<EditText>(R.id.et_mobile_number).isShown)
        // Get OTP starts disabled while the number field is empty.
        assertFalse(login.findViewById<MaterialButton>(R.id.btn_get_otp).isEnabled)

        // Left (Back) within the two seconds: it routes nowhere.
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertNull(shadowOf(left).nextStartedActivity)
    }
}
