/*
 * Shared helpers of the Robolectric tests: freshApp resets Backend and the app's process-wide
 * payment client, signIn obtains tokens through the real repository, and idleUntil and follow move
 * the main looper and screen changes on within a real-time limit.
 */
package com.norlelia.chickeneggs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.norlelia.chickeneggs.data.api.PaymentApiClient
import com.norlelia.chickeneggs.data.repository.AuthResult
import kotlinx.coroutines.runBlocking
import stubs.backend.Backend
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.WRITE
import java.time.Duration

/** Test runs on one machine take turns: the stand-in's fixed loopback ports stay bound until the JVM exits. */
private val portsTurn by lazy {
    // The channel is never closed, so the lock holds until this JVM exits; another JVM blocks here
    // until then.
    FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "norlelia-backend.lock"), CREATE, WRITE).lock()
}

/** The app as the manifest starts it, with the backend stand-in reset and the device state cleared. */
fun freshApp(): NorleliaApp {
    // Touching the lazy value takes the lock once per JVM.
    portsTurn
    // start() returns at once when already running; reset() then clears all server state.
    Backend.start().reset()
    // The process-wide payment client holds the previous test's application: drop it as a new process would.
    PaymentApiClient::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    return RuntimeEnvironment.getApplication() as NorleliaApp
}

/** Signs [phone] in through the app's own AuthRepository with the code the stand-in issued. */
fun signIn(app: NorleliaApp, phone: String) = runBlocking {
    app.authRepository.sendOtp("+91", phone)
    // check throws IllegalStateException, failing the test, if the issued code is refused.
    check(app.authRepository.verifyOtp("+91", phone, Backend.lastOtp(phone)!!) is AuthResult.Success)
}

/** Runs the main looper (advancing its clock by [stepMs] a turn) until [condition] holds, for at most [timeoutMs] of real time. */
fun idleUntil(timeoutMs: Long = 10_000, stepMs: Long = 0, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // With stepMs 0 only tasks already due run; larger steps move the simulated clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Real sleeps let background network threads deliver their replies.
        Thread.sleep(10)
    }
}

/** Waits for [from] to start an activity, checks its class and launches it with the same intent. */
fun <T : Activity> follow(from: Activity, cls: Class<T>, timeoutMs: Long = 10_000): T {
    var next: Intent? = null
    // nextStartedActivity consumes the intent, so each started activity is seen once.
    idleUntil(timeoutMs) { next = shadowOf(from).nextStartedActivity; next != null }
    assertEquals(cls.name, next!!.component?.className)
    return Robolectric.buildActivity(cls, next).setup().get()
}
