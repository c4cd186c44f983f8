/*
 * Lets the user choose a saved customer address as the current location, add a new one, or edit,
 * delete and set the default address. loadAddresses fetches the list from the app's customer
 * repository on the IO dispatcher, keeps the raw rows in addresses and the display items in
 * allSavedItems, then builds a fresh adapter filtered by the current search text. New addresses go
 * through a map picker and then the add/edit form, and a RESULT_OK from that form triggers a
 * reload; a successful set-default or delete also reloads. Tapping an address saves it to shared
 * preferences, returns it as this activity's result and finishes.
 */
package com.norlelia.chickeneggs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norlelia.chickeneggs.data.api.CustomerAddress
import com.norlelia.chickeneggs.data.repository.CustomerResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectLocationActivity : AppCompatActivity() {

    /**
     * Replaced on every load; before the first load finishes it is null, so typing in the search
     * box does nothing.
     */
    private var savedAddressAdapter: SavedAddressAdapter? = null
    /**
     * Raw repository rows from the last load, reset to empty on any failure; used for the
     * ten-address limit and to find the full record behind a tapped item's menu.
     */
    private var addresses: List<CustomerAddress> = emptyList()
    /**
     * Unfiltered display items; search always filters this list rather than the adapter's current
     * one, so clearing the query restores every item.
     */
    private var allSavedItems: List<SavedAddressItem> = emptyList()

    /**
     * Map picker result is forwarded to the add/edit form; a cancelled pick does nothing, and
     * missing extras fall back to 0.0 or an empty string.
     */
    private val mapLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val lat = result.data?.getDoubleExtra("latitude", 0.0) ?: 0.0
            val lng = result.data?.getDoubleExtra("longitude", 0.0) ?: 0.0
            val address = result.data?.getStringExtra("address") ?: ""
            val city = result.data?.getStringExtra("city") ?: ""
            val state = result.data?.getStringExtra("state") ?: ""
            val pincode = result.data?.getStringExtra("pincode") ?: ""
            val intent = Intent(this, AddEditAddressActivity::class.java).apply {
                putExtra("latitude", lat)
                putExtra("longitude", lng)
                // The picked address goes to the form under a different key than the one it
                // arrived with.
                putExtra("address_prefill", address)
                putExtra("city", city)
                putExtra("state", state)
                putExtra("pincode", pincode)
            }
            addEditLauncher.launch(intent)
        }
    }

    /**
     * Reloads only on RESULT_OK, so a cancelled add or edit leaves the list as it is.
     */
    private val addEditLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) loadAddresses()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_location)

        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener {
            finish()
            // Passing 0 for both animations turns off the exit transition; the same call follows
            // each navigation here.
            overridePendingTransition(0, 0)
        }

        setupActionCards()
        setupSearch()
        loadAddresses()
    }

    private fun setupSearch() {
        val etSearch = findViewById<android.widget.EditText>(R.id.et_search)
        etSearch.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // The query is trimmed and lowercased, and both fields are lowercased, so "  HOME
                // " matches an item named "Home Office".
                val query = s?.toString()?.trim()?.lowercase() ?: ""
                val filtered = if (query.isEmpty()) {
                    allSavedItems
                } else {
                    allSavedItems.filter { item ->
                        item.name.lowercase().contains(query) ||
                        item.address.lowercase().contains(query)
                    }
                }
                savedAddressAdapter?.updateList(filtered)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, and again whenever the user returns, for
        // example from AccessLocationActivity, so the list is refreshed each time.
        loadAddresses()
    }

    private fun setupActionCards() {
        // Use Current Location
        findViewById<View>(R.id.inc_use_current).apply {
            findViewById<ImageView>(R.id.iv_action).setImageResource(R.drawable.ic_target)
            findViewById<TextView>(R.id.tv_action).text = "Use Current\nLocation"
            setOnClickListener {
                startActivity(Intent(this@SelectLocationActivity, AccessLocationActivity::class.java))
                overridePendingTransition(0, 0)
            }
        }

        // Add New Address
        findViewById<View>(R.id.inc_add_new).apply {
            findViewById<ImageView>(R.id.iv_action).setImageResource(R.drawable.ic_add)
            findViewById<TextView>(R.id.tv_action).text = "Add New\nAddress"
            setOnClickListener {
                // The count comes from the last successful load; with 10 saved addresses a toast
                // is shown and the map picker is not opened.
                if (addresses.size >= 10) {
                    Toast.makeText(this@SelectLocationActivity, "Maximum 10 addresses. Remove one to add.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                mapLauncher.launch(Intent(this@SelectLocationActivity, MapLocationActivity::class.java))
            }
        }
    }

    private fun loadAddresses() {
        // If the application is not NorleliaApp, the list is left untouched and nothing is shown.
        val repo = (application as? NorleliaApp)?.customerRepository ?: return
        // The coroutine is tied to the activity lifecycle, so it is cancelled if the activity is
        // destroyed before the repository answers.
        lifecycleScope.launch {
            // The repository call runs on the IO dispatcher; the views are then updated back on
            // the main thread.
            val result = withContext(Dispatchers.IO) { repo.listAddresses() }
            withContext(Dispatchers.Main) {
                when (result) {
                    is CustomerResult.Success -> {
                        addresses = result.data
                        setupSavedAddresses(result.data)
                    }
                    is CustomerResult.Error -> {
                        // On failure the list is emptied rather than kept, which also lets the
                        // ten-address check pass.
                        addresses = emptyList()
                        setupSavedAddresses(emptyList())
                        Toast.makeText(this@SelectLocationActivity, result.message, Toast.LENGTH_SHORT).show()
                    }
                    is CustomerResult.NetworkError -> {
                        addresses = emptyList()
                        setupSavedAddresses(emptyList())
                        Toast.makeText(this@SelectLocationActivity, "Network error.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun customerAddressToSavedItem(a: CustomerAddress): SavedAddressItem {
        // Blank values count as missing: label first, then name, then the literal "Address".
        val name = a.label?.takeIf { it.isNotBlank() } ?: a.name?.takeIf { it.isNotBlank() } ?: "Address"
        // Null and blank parts are dropped; for example line1 "12 Main St", a null line2, city
        // "Pune" and pincode "411001" give "12 Main St, Pune, 411001", and if every part is blank
        // the text becomes "—".
        val address = listOfNotNull(a.addressLine1, a.addressLine2, a.landmark, a.city, a.state, a.pincode)
            .filter { it.isNotBlank() }.joinToString(", ")
        // A null isDefault is treated as not default.
        return SavedAddressItem(a.id, name, address.ifBlank { "—" }, null, a.isDefault == true)
    }

    private fun setupSavedAddresses(list: List<CustomerAddress>) {
        val rv = findViewById<RecyclerView>(R.id.rv_saved_addresses)
        rv.layoutManager = LinearLayoutManager(this)

        // Save all items for search filtering
        allSavedItems = list.map { customerAddressToSavedItem(it) }
        
        // Apply current search filter
        val searchQuery = findViewById<android.widget.EditText>(R.id.et_search)?.text?.toString()?.trim()?.lowercase() ?: ""
        // The same filter as the search listener, so a reload keeps whatever query is already
        // typed.
        val itemsToShow = if (searchQuery.isEmpty()) {
            allSavedItems
        } else {
            allSavedItems.filter { item ->
                item.name.lowercase().contains(searchQuery) ||
                item.address.lowercase().contains(searchQuery)
            }
        }

        // A new adapter is created on each load instead of updating the old one's list.
        savedAddressAdapter = SavedAddressAdapter(
            itemsToShow,
            onItemClick = { item ->
                getSharedPreferences("app_prefs", MODE_PRIVATE).edit().apply {
                    putString("location_name", item.name)
                    putString("location_address", item.address)
                    putBoolean("location_set", true)
                    apply()
                }
                setResult(RESULT_OK, Intent().apply {
                    putExtra("location_name", item.name)
                    putExtra("location_address", item.address)
                })
                finish()
                overridePendingTransition(0, 0)
            },
            onMoreClick = { item, anchor ->
                val address = addresses.firstOrNull { it.id == item.id }
                if (address != null) showAddressMenu(address, anchor)
            }
        )
        rv.adapter = savedAddressAdapter

        // Show "View All" button only if there are more than 10 addresses
        val viewAllLayout = findViewById<android.widget.LinearLayout>(R.id.ll_view_all)
        // Uses the unfiltered list size, so the button does not depend on the search text.
        viewAllLayout?.visibility = if (list.size > 10) View.VISIBLE else View.GONE
    }

    private fun showAddressMenu(address: CustomerAddress, anchorView: View) {
        val popup = PopupMenu(this, anchorView)
        popup.menuInflater.inflate(R.menu.address_options_menu, popup.menu)
        // The set-default entry is hidden for the current default; a null flag counts as not
        // default.
        popup.menu.findItem(R.id.menu_set_default)?.isVisible = address.isDefault != true

        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.menu_set_default -> setDefaultAddress(address.id)
                R.id.menu_edit -> {
                    // Only the id is passed, so the form must load the address itself; a RESULT_OK
                    // reloads the list.
                    addEditLauncher.launch(Intent(this, AddEditAddressActivity::class.java).apply {
                        putExtra("address_id", address.id)
                    })
                }
                R.id.menu_delete -> confirmDeleteAddress(address)
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        // Each tap builds a new popup whose set-default entry reflects this address's current
        // state.
        popup.show()
    }

    /**
     * On success the list is reloaded so the default marker moves; on an error only a toast is
     * shown and the list stays as loaded.
     */
    private fun setDefaultAddress(addressId: String) {
        val repo = (application as? NorleliaApp)?.customerRepository ?: return
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { repo.setDefaultAddress(addressId) }
            withContext(Dispatchers.Main) {
                when (result) {
                    is CustomerResult.Success -> {
                        Toast.makeText(this@SelectLocationActivity, "Default address updated.", Toast.LENGTH_SHORT).show()
                        loadAddresses()
                    }
                    is CustomerResult.Error -> Toast.makeText(this@SelectLocationActivity, result.message, Toast.LENGTH_SHORT).show()
                    is CustomerResult.NetworkError -> Toast.makeText(this@SelectLocationActivity, "Network error.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun confirmDeleteAddress(address: CustomerAddress) {
        // Falls back to the first address line when there is no label.
        val label = address.label ?: address.addressLine1
        AlertDialog.Builder(this)
            .setTitle("Delete address")
            .setMessage("Remove \"$label\"?")
            .setPositiveButton("Delete") { _, _ -> deleteAddress(address.id) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Like setDefaultAddress, it reloads only after a successful delete, so a failed call leaves
     * the deleted row visible.
     */
    private fun deleteAddress(addressId: String) {
        val repo = (application as? NorleliaApp)?.customerRepository ?: return
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { repo.deleteAddress(addressId) }
            withContext(Dispatchers.Main) {
                when (result) {
                    is CustomerResult.Success -> {
                        Toast.makeText(this@SelectLocationActivity, "Address removed.", Toast.LENGTH_SHORT).show()
                        loadAddresses()
                    }
                    is CustomerResult.Error -> Toast.makeText(this@SelectLocationActivity, result.message, Toast.LENGTH_SHORT).show()
                    is CustomerResult.NetworkError -> Toast.makeText(this@SelectLocationActivity, "Network error.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
