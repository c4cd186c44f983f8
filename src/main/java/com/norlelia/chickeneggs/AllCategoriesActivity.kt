/*
 * Shows every active catalogue category in a vertical list and wires up the shared footer
 * navigation. The list starts with an empty AllCategoriesAdapter, and a coroutine then fetches
 * categories from the application's catalogRepository, maps them into CategoryItem rows and swaps
 * them into that same adapter. Tapping a row opens ProductsActivity for that category. The adapter
 * must be attached before loadCategories runs, because the loaded rows reach the screen only
 * through rv.adapter. Every navigation here turns off the transition animation.
 */
package com.norlelia.chickeneggs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norlelia.chickeneggs.data.repository.CatalogResult
import com.norlelia.chickeneggs.utils.toInitialCaps
import kotlinx.coroutines.launch

class AllCategoriesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_categories)

        val rv = findViewById<RecyclerView>(R.id.rv_categories)
        rv.layoutManager = LinearLayoutManager(this)
        // The adapter starts empty so the list can be drawn before any data arrives, and the click
        // lambda captures this activity for the navigation.
        rv.adapter = AllCategoriesAdapter(emptyList()) { cat ->
            val intent = Intent(this, ProductsActivity::class.java).apply {
                // ProductsActivity has to read these two extras under exactly these keys: the
                // title is the display name after toInitialCaps, and the id is the repository's
                // category id.
                putExtra("selected_category", cat.title)
                putExtra("category_id", cat.id)
            }
            startActivity(intent)
            // Disable activity transition animation
            overridePendingTransition(0, 0)
        }

        // This runs after the adapter is set, because loadCategories fills the list through a cast
        // of rv.adapter and skips the update if no adapter is there.
        loadCategories(rv)
        setupFooterNavigation()
    }

    private fun loadCategories(rv: RecyclerView) {
        // If the application is not an NorleliaApp or has no repository, this returns silently: the
        // list stays empty and no progress is shown.
        val app = application as? NorleliaApp ?: return
        val repo = app.catalogRepository ?: return
        // The progress bar is looked up as nullable, so a layout without it still loads the list
        // and only the progress display is skipped.
        val progress = findViewById<ProgressBar?>(R.id.progress_categories)
        // lifecycleScope ties the load to this activity's lifecycle, so the coroutine is cancelled
        // when the activity is destroyed.
        lifecycleScope.launch {
            progress?.visibility = View.VISIBLE
            // Only categories with status ACTIVE are requested. Each result kind either fills the
            // list or shows a short toast; an error keeps whatever rows are already shown.
            when (val result = repo.listCategories("ACTIVE")) {
                is CatalogResult.Success -> {
                    // Each name is converted with toInitialCaps and a null description becomes an
                    // empty subtitle. The placeholder drawable is also what the adapter shows
                    // while loading and on error.
                    val items = result.data.map { c ->
                        CategoryItem(
                            id = c.id,
                            title = toInitialCaps(c.name),
                            subtitle = c.description ?: "",
                            imageResId = R.drawable.ic_placeholder_food,
                            imageUrl = getImageUrl(c.imageFileId)
                        )
                    }
                    (rv.adapter as? AllCategoriesAdapter)?.updateItems(items)
                }
                is CatalogResult.Error -> Toast.makeText(this@AllCategoriesActivity, result.message, Toast.LENGTH_SHORT).show()
                is CatalogResult.NetworkError -> Toast.makeText(this@AllCategoriesActivity, "Could not load categories", Toast.LENGTH_SHORT).show()
            }
            // This is reached after any of the three result branches, so the bar is hidden whether
            // or not loading succeeded.
            progress?.visibility = View.GONE
        }
    }

    private fun setupFooterNavigation() {
        // Home button - go to MainActivity
        findViewById<View>(R.id.ll_home)?.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // If MainActivity is already in the back stack, CLEAR_TOP removes the activities above
            // it and SINGLE_TOP hands the intent to that existing instance instead of creating a
            // new one.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            // Disable activity transition animation
            overridePendingTransition(0, 0)
            // This activity is finished as well, so Back from Home does not return to the category
            // list.
            finish()
        }

        // Products button - go to ProductsActivity
        findViewById<View>(R.id.cv_products)?.setOnClickListener {
            // No category extras are sent here, unlike a row tap.
            val intent = Intent(this, ProductsActivity::class.java)
            startActivity(intent)
            // Disable activity transition animation
            overridePendingTransition(0, 0)
        }

        // Account button - go to AccountActivity
        findViewById<View>(R.id.ll_account)?.setOnClickListener {
            val intent = Intent(this, AccountActivity::class.java)
            startActivity(intent)
            // Disable activity transition animation
            overridePendingTransition(0, 0)
        }

        // Orders button - go to MyOrdersActivity
        findViewById<View>(R.id.ll_orders)?.setOnClickListener {
            val intent = Intent(this, MyOrdersActivity::class.java)
            startActivity(intent)
            // Disable activity transition animation
            overridePendingTransition(0, 0)
        }

        // Setup footer with WindowInsets handling and active menu item
        findViewById<View>(R.id.inc_footer)?.let { footer ->
            footer.findViewById<View>(R.id.bottom_footer)?.let { bottomFooter ->
                FooterHelper.applyWindowInsets(bottomFooter)
                // Highlights the categories entry in the footer.
                FooterHelper.setActiveMenuItem(bottomFooter, FooterHelper.ActiveMenuItem.CATEGORIES)
            }
        }
    }

    companion object {
    /**
     * A null or blank id, or the literal text "null", gives a fixed fallback image address. Any
     * other id goes into the media serve path: for example "abc" gives the base address followed
     * by /api/media/abc/serve.
     */
    internal fun getImageUrl(fileId: String?): String {
        val baseUrl = "https://shop.example"
        return when {
            fileId.isNullOrBlank() || fileId == "null" -> "https://images.unsplash.com/photo-1604908554105-088645debe26?auto=format&fit=crop&w=300&q=80"
            else -> "$baseUrl/api/media/$fileId/serve"
        }
    }
    }
}
