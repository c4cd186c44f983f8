package com.norlelia.chickeneggs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend
import java.time.Duration

/** The app as the manifest starts it, with the backend stand-in reset and the device state cleared. */
fun freshApp(): NorleliaApp {
    Backend.start().reset()
    return RuntimeEnvironment.getApplication() as NorleliaApp
}

/** Runs the main looper (advancing its clock by [stepMs] a turn) until [condition] holds, for at most [timeoutMs] of real time. */
fun idleUntil(timeoutMs: Long = 10_000, stepMs: Long = 0, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(10)
    }
}

/** Waits for [from] to start an activity, checks its class and launches it with the same intent. */
fun <T : Activity> follow(from: Activity, cls: Class<T>, timeoutMs: Long = 10_000): T {
    var next: Intent? = null
    idleUntil(timeoutMs) { next = shadowOf(from).nextStartedActivity; next != null }
    assertEquals(cls.name, next!!.component?.className)
    return Robolectric.buildActivity(cls, next).setup().get()
}
