/*
 * Home screen that loads the active categories into a list and opens the products screen for the
 * tapped one, passing its title and id. The header logo opens a popup menu whose first item reads
 * Logout or Login, depending on whether the shared auth repository holds a session when the menu
 * is built. Logout asks for confirmation, ends the session, clears stored tokens and then replaces
 * the whole task with the login screen. Both repositories are reached through the application
 * object.
 */
package com.norlelia.chickeneggs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.norlelia.chickeneggs.data.repository.AuthRepository
import com.norlelia.chickeneggs.data.repository.CatalogResult
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Read through the application on each access, so every screen uses the one repository held by
     * NorleliaApp.
     */
    private val repo: AuthRepository
        get() = (application as NorleliaApp).authRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mainpage_activity)

        // Takes the inflated layout root, the first child of the content frame, and falls back to
        // the decor view if that frame is missing or empty, so the include lookups below always
        // have a view to search.
        val root = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) ?: window.decorView
        val header = root.findViewById<View>(R.id.inc_header)
        val categoriesSection = root.findViewById<View>(R.id.inc_categories_section)
        // Header included: logo (menu), cart, notification
        val ivMenu = header.findViewById<View>(R.id.iv_header_logo)
        val ivCart = header.findViewById<View>(R.id.iv_cart)
        val ivNotification = header.findViewById<View>(R.id.iv_notification)
        val rvCategories = categoriesSection.findViewById<RecyclerView>(R.id.rv_categories)

        // Menu icon click -> shows Logout / Login and location option
        ivMenu.setOnClickListener { showMenu(it) }
        ivCart.setOnClickListener { }
        ivNotification.setOnClickListener { }

        // Categories list: fixed size, filled from the catalog; a tap opens that category's tab
        rvCategories.setHasFixedSize(true)
        // Each tap starts the products screen with the tapped item's title under
        // "selected_category" and its id under "category_id".
        val categoriesAdapter = CategoriesAdapter { cat ->
            startActivity(Intent(this, ProductsActivity::class.java)
                .putExtra("selected_category", cat.title)
                .putExtra("category_id", cat.id))
        }
        rvCategories.adapter = categoriesAdapter
        // Runs in the activity's lifecycle scope, so the load is cancelled if the screen is
        // destroyed; only a Success result fills the adapter, and any other result leaves the list
        // empty.
        lifecycleScope.launch {
            val result = (application as NorleliaApp).catalogRepository.listCategories("ACTIVE")
            // Every category gets the placeholder drawable, an image URL built from its
            // imageFileId and the same background colour "#FFF3E0".
            if (result is CatalogResult.Success) categoriesAdapter.updateItems(result.data.map { c ->
                CategoryUI(c.id, c.name, R.drawable.category_placeholder, AllCategoriesActivity.getImageUrl(c.imageFileId), "#FFF3E0")
            })
        }
    }

    private fun showMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menuInflater.inflate(R.menu.main_menu, popup.menu)
        // The same menu item serves both roles, so only its title changes when there is no
        // session.
        if (!repo.hasSession()) {
            popup.menu.findItem(R.id.action_logout)?.title = "Login"
        }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_logout -> {
                    // The session is checked again at click time, so the action follows the
                    // current state and not the label set when the menu was built.
                    if (repo.hasSession()) {
                        performLogout()
                    } else {
                        openLogin()
                    }
                    true
                }
                R.id.action_location -> {
                    startActivity(Intent(this, AccessLocationActivity::class.java))
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    private fun performLogout() {
        AlertDialog.Builder(this)
            .setTitle("Logout")
            .setMessage("Are you sure you want to logout?")
            .setPositiveButton("Logout") { _, _ ->
                lifecycleScope.launch {
                    // The repository logout finishes before the tokens are cleared, and the login
                    // screen opens only after both steps.
                    repo.logout()
                    repo.getTokenManager().clearAll()
                    openLogin()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The flags clear the task, so Back from the login screen cannot return here.
     */
    private fun openLogin() {
        startActivity(
            Intent(this, LoginActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        )
        finish()
    }
}
