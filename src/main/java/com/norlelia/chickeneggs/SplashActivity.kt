package com.norlelia.chickeneggs

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.norlelia.chickeneggs.data.repository.AuthResult
import com.norlelia.chickeneggs.data.repository.CustomerResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SplashActivity — Launcher screen.
 *
 * Always shows a 2-second delay, then decides the next screen:
 *
 *   No tokens                           → LoginActivity
 *   Tokens + profile name missing       → CompleteProfileActivity
 *   Tokens + profile set + no addresses → AccessLocationActivity
 *   Tokens + profile set + addresses    → MainActivity
 *
 * Flow:
 *   1. Show splash for 2 seconds
 *   2. Check if tokens exist
 *      - No tokens → LoginActivity
 *      - Tokens exist → refresh the token
 *        - Refresh succeeded → check profile completeness and saved addresses
 *        - Refresh failed → LoginActivity
 */
class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)

        // The safe cast gives a null repository when the application is not an NorleliaApp, and that
        // case goes to Login.
        val app = (application as? NorleliaApp)
        val repo = app?.authRepository

        // Every route is decided only after this 2000 ms delay. Each branch finishes the splash,
        // so Back never returns to it; a splash destroyed before then (Back, rotation) routes nowhere.
        handler.postDelayed({

            // No repository → go to Login
            if (repo == null) {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
                return@postDelayed
            }

            // No tokens → Login
            if (!repo.hasSession()) {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
                return@postDelayed
            }

            // Tokens exist → verify they're still valid
            lifecycleScope.launch {
                // The refresh runs off the main thread. Any result other than Success, error or
                // otherwise, is treated as an invalid session.
                val result = withContext(Dispatchers.IO) {
                    repo.refreshToken()
                }

                // Navigation happens back on the main thread.
                withContext(Dispatchers.Main) {
                    when (result) {
                        is AuthResult.Success -> {
                            // Token valid — check if profile is complete
                            checkProfileAndNavigate()
                        }
                        else -> {
                            // Token expired or cleared → Login
                            startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                            finish()
                        }
                    }
                }
            }

        }, 2000)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Checks whether the customer profile is complete.
     * - No customer repository → MainActivity
     * - Profile fetch failed → clear tokens, LoginActivity
     * - Profile has no name → CompleteProfileActivity
     * - No saved addresses or address fetch failed → AccessLocationActivity
     * - Has saved addresses → MainActivity
     */
    private fun checkProfileAndNavigate() {
        val app = application as? NorleliaApp
        val customerRepo = app?.customerRepository

        // Without a customer repository, the profile and address checks are skipped and the user
        // goes straight to Main.
        if (customerRepo == null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        lifecycleScope.launch {
            val profileResult = withContext(Dispatchers.IO) {
                customerRepo.getProfile()
            }

            when (profileResult) {
                is CustomerResult.Success -> {
                    val profile = profileResult.data
                    // A null, empty or whitespace-only name counts as an incomplete profile.
                    // Addresses are not fetched in that case.
                    if (profile.name.isNullOrBlank()) {
                        // Profile incomplete → must fill in profile
                        startActivity(Intent(this@SplashActivity, CompleteProfileActivity::class.java))
                        finish()
                        return@launch
                    }

                    // Profile complete — check if customer has any saved addresses
                    val addrResult = withContext(Dispatchers.IO) {
                        customerRepo.listAddresses()
                    }
                    // A failed address fetch routes the same as an empty list. Unlike a failed
                    // profile fetch, it keeps the tokens.
                    when (addrResult) {
                        is CustomerResult.Success -> {
                            if (addrResult.data.isEmpty()) {
                                // No saved addresses → must pick location first
                                startActivity(Intent(this@SplashActivity, AccessLocationActivity::class.java))
                                finish()
                            } else {
                                // Has saved addresses → go to Main
                                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                                finish()
                            }
                        }
                        else -> {
                            // API error → go to AccessLocationActivity
                            startActivity(Intent(this@SplashActivity, AccessLocationActivity::class.java))
                            finish()
                        }
                    }
                }
                else -> {
                    // Profile fetch failed → clear tokens and go to Login
                    (application as? NorleliaApp)?.authRepository?.getTokenManager()?.clearAll()
                    startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                    finish()
                }
            }
        }
    }
}
