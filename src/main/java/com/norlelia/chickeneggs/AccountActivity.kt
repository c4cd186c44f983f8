/*
 * Shows the account screen: rows that open profile, orders and address screens, a footer bar, a
 * logout row and a card asking the user to finish their profile.
 * loadProfileAndUpdateIncompleteCard sets the card's visibility. It fetches the profile off the
 * main thread and shows the card only when the fetch succeeds and name, email, gender or date of
 * birth is blank. It runs on every onResume and again when CompleteProfileActivity returns
 * RESULT_OK, so edits made on other screens show up here. Logout calls the auth repository on the
 * IO dispatcher and then, whatever the outcome, clears the task and opens LoginActivity.
 */
package com.norlelia.chickeneggs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.norlelia.chickeneggs.data.api.CustomerProfile
import com.norlelia.chickeneggs.data.repository.AuthResult
import com.norlelia.chickeneggs.data.repository.CustomerResult
import com.norlelia.chickeneggs.util.AuthErrorMessages
import com.norlelia.chickeneggs.util.ErrorLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountActivity : AppCompatActivity() {

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires. Any result code other than RESULT_OK, such as a back
     * press, leaves the card as it was.
     */
    private val completeProfileLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // Profile was saved successfully -> reload it and refresh the card
                loadProfileAndUpdateIncompleteCard()
            }
        }

    /**
     * None of these setup steps reads the profile. The card's visibility is first evaluated in
     * onResume, which runs after onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        setupProfileIncompleteCard()
        setupAccountRows()
        setupFooterNavigation()
    }

    /**
     * Reloading here, not only in onCreate, re-checks the card each time the user returns from
     * another screen, such as MyProfileActivity.
     */
    override fun onResume() {
        super.onResume()
        loadProfileAndUpdateIncompleteCard()
    }

    private fun setupProfileIncompleteCard() {
        // Card visibility is handled by loadProfileAndUpdateIncompleteCard. Only wire "Complete Now".
        val tvCompleteNow = findViewById<TextView>(R.id.tv_complete_now)
        // The click only launches the screen. The card is refreshed later, in
        // completeProfileLauncher's callback.
        tvCompleteNow.setOnClickListener {
            completeProfileLauncher.launch(
                Intent(this, CompleteProfileActivity::class.java)
            )
        }
    }

    private fun loadProfileAndUpdateIncompleteCard() {
        // If the application is not a NorleliaApp or has no customer repository, this returns
        // without touching the card, so the card keeps the visibility set in the layout.
        val app = application as? NorleliaApp ?: return
        val repo = app.customerRepository ?: return
        val cardIncomplete = findViewById<View>(R.id.card_profile_incomplete)
        // lifecycleScope cancels this coroutine when the activity is destroyed, so a late response
        // cannot update a view that is gone.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { repo.getProfile() }
            withContext(Dispatchers.Main) {
                // Both error branches hide the card. A failed fetch therefore never prompts the
                // user to complete a profile that may already be complete.
                when (result) {
                    is CustomerResult.Success -> {
                        val profile = result.data
                        // Example: name "Ann" and email set, but gender "" and dob null. Then
                        // genderFilled is false, isIncomplete is true and the card is VISIBLE.
                        val isIncomplete = isProfileIncomplete(profile)
                        cardIncomplete.visibility = if (isIncomplete) View.VISIBLE else View.GONE
                    }
                    is CustomerResult.Error, is CustomerResult.NetworkError -> cardIncomplete.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Treats null, empty and whitespace-only values alike as missing. Returns false only when all
     * four fields have text.
     */
    private fun isProfileIncomplete(profile: CustomerProfile): Boolean {
        val nameFilled = !profile.name.isNullOrBlank()
        val emailFilled = !profile.email.isNullOrBlank()
        val genderFilled = !profile.gender.isNullOrBlank()
        val dobFilled = !profile.dob.isNullOrBlank()
        return !(nameFilled && emailFilled && genderFilled && dobFilled)
    }

    /**
     * Each row is an included layout with the same child ids tv_title, tv_subtitle and iv_icon.
     * Inside apply, findViewById is the row's own View.findViewById, so it searches only that
     * row's subtree. startActivity still resolves to the activity.
     */
    private fun setupAccountRows() {
        // Account row - My profile
        findViewById<View>(R.id.row_my_profile).apply {
            findViewById<TextView>(R.id.tv_title).text = "My profile"
            findViewById<TextView>(R.id.tv_subtitle).text = "View your details"
            findViewById<ImageView>(R.id.iv_icon).setImageResource(R.drawable.ic_account_outline)
            setOnClickListener {
                startActivity(Intent(this@AccountActivity, MyProfileActivity::class.java))
                // overridePendingTransition(0, 0) right after startActivity turns off the
                // animation for that transition, so the screen switch looks instant.
                overridePendingTransition(0, 0)
            }
        }

        // Orders row and its title/subtitle all open MyOrdersActivity
        findViewById<View>(R.id.row_orders).apply {
            findViewById<TextView>(R.id.tv_title).text = "Orders"
            findViewById<TextView>(R.id.tv_subtitle).text = "View your orders"
            findViewById<ImageView>(R.id.iv_icon).setImageResource(R.drawable.ic_orders)
            
            // Make the entire row clickable
            isClickable = true
            isFocusable = true
            
            // Set click listener on the row itself
            setOnClickListener {
                startActivity(Intent(this@AccountActivity, MyOrdersActivity::class.java))
                overridePendingTransition(0, 0)
            }
            
            // Also set explicit click listeners on title and subtitle
            findViewById<TextView>(R.id.tv_title).setOnClickListener {
                startActivity(Intent(this@AccountActivity, MyOrdersActivity::class.java))
                overridePendingTransition(0, 0)
            }
            findViewById<TextView>(R.id.tv_subtitle).setOnClickListener {
                startActivity(Intent(this@AccountActivity, MyOrdersActivity::class.java))
                overridePendingTransition(0, 0)
            }
        }

        findViewById<View>(R.id.row_addresses).apply {
            findViewById<TextView>(R.id.tv_title).text = "Addresses"
            findViewById<TextView>(R.id.tv_subtitle).text = "Saved addresses"
            findViewById<ImageView>(R.id.iv_icon).setImageResource(R.drawable.ic_location_pin)
            setOnClickListener {
                // Opens the location picker with no extras.
                val intent = Intent(this@AccountActivity, SelectLocationActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
        }

        findViewById<View>(R.id.row_notifications).apply {
            findViewById<TextView>(R.id.tv_title).text = "Notifications"
            findViewById<TextView>(R.id.tv_subtitle).text = "Manage notifications"
            findViewById<ImageView>(R.id.iv_icon).setImageResource(R.drawable.ic_bell_outline)
            setOnClickListener { }
        }

        findViewById<View>(R.id.row_contact).apply {
            findViewById<TextView>(R.id.tv_title).text = "Contact Us"
            findViewById<TextView>(R.id.tv_subtitle).text = "Help & Support"
            findViewById<ImageView>(R.id.iv_icon).setImageResource(R.drawable.ic_contact)
            setOnClickListener { }
        }

        findViewById<View>(R.id.row_recipes).apply {
            findViewById<TextView>(R.id.tv_title).text = "Recipes"
            findViewById<TextView>(R.id.tv_subtitle).text = "Cooking recipes"
            findViewById<ImageView>(R.id.iv_icon).setImageResource(R.drawable.ic_recipe)
            setOnClickListener { }
        }

        findViewById<View>(R.id.row_logout).apply {
            findViewById<TextView>(R.id.tv_title).text = "Log out"
            findViewById<TextView>(R.id.tv_subtitle).text = "Sign out of your account"
            findViewById<ImageView>(R.id.iv_icon).setImageResource(R.drawable.ic_account_outline)
            setOnClickListener {
                // If there is no auth repository, this logs a warning and still goes to login, so
                // the user is never stuck on this screen.
                val app = application as? NorleliaApp
                val repo = app?.authRepository
                if (repo == null) {
                    ErrorLogger.logWarn("AccountActivity", "authRepository is null on logout")
                    goToLogin()
                    return@setOnClickListener
                }
                lifecycleScope.launch {
                    // The network call runs on IO. Every branch below ends in goToLogin, so
                    // leaving the account screen does not depend on the server accepting the
                    // logout.
                    val result = withContext(Dispatchers.IO) { repo.logout() }
                    withContext(Dispatchers.Main) {
                        when (result) {
                            is AuthResult.Success -> goToLogin()
                            is AuthResult.Error -> {
                                ErrorLogger.logAuthError("AccountActivity.logout", result.code, result.message, result.httpStatus)
                                // Only the Error branch tells the user anything. The code and
                                // message are mapped through AuthErrorMessages before being shown
                                // in a short toast.
                                Toast.makeText(this@AccountActivity, AuthErrorMessages.userMessage(result.code, result.message), Toast.LENGTH_SHORT).show()
                                goToLogin()
                            }
                            is AuthResult.NetworkError -> {
                                ErrorLogger.logNetworkError("AccountActivity.logout", result.exception)
                                goToLogin()
                            }
                            else -> goToLogin()
                        }
                    }
                }
            }
        }
    }
    
    private fun setupFooterNavigation() {
        // Setup inner footer navigation (custom bottom navigation in activity layout)
        findViewById<View>(R.id.ll_home)?.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops the activities
            // above it, and finish() also removes this screen. The other footer items keep
            // AccountActivity on the back stack.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
        
        // Products nav item (cv_products)
        findViewById<View>(R.id.cv_products)?.setOnClickListener {
            val intent = Intent(this, ProductsActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
        
        findViewById<View>(R.id.ll_categories)?.setOnClickListener {
            val intent = Intent(this, AllCategoriesActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
        
        findViewById<View>(R.id.ll_orders)?.setOnClickListener {
            val intent = Intent(this, MyOrdersActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
        
        // Apply window insets to the footer and mark Account as the active item
        findViewById<View>(R.id.inc_footer)?.let { footerView ->
            val bottomFooter = footerView.findViewById<View>(R.id.bottom_footer)
            // Insets are applied to the inner bottom_footer view, not the include root. Nothing
            // happens if either view is absent.
            bottomFooter?.let { footer ->
                FooterHelper.applyWindowInsets(footer)
                FooterHelper.setActiveMenuItem(footer, FooterHelper.ActiveMenuItem.ACCOUNT)
            }
        }
    }
    
    private fun goToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK discards the whole back stack, so Back from the login screen
        // cannot reach screens opened before logout.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
