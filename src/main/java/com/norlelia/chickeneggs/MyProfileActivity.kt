/*
 * Shows the customer profile from the app's customer repository and lets the user open the profile
 * editor. onCreate binds the views, wires the back and edit buttons, then starts the first load.
 * loadProfile fetches on the IO dispatcher and updates views on the main thread. The editor is
 * launched for a result, and only RESULT_OK triggers a reload.
 */
package com.norlelia.chickeneggs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.norlelia.chickeneggs.data.api.CustomerProfile
import com.norlelia.chickeneggs.data.repository.CustomerResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyProfileActivity : AppCompatActivity() {

    private lateinit var tvName: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvGender: TextView
    private lateinit var tvDob: TextView
    private lateinit var btnEdit: MaterialButton
    private lateinit var progress: ProgressBar

    /**
     * Created as a field initializer so registration happens before the activity starts; if the
     * editor is cancelled, the displayed values stay as they are.
     */
    private val editProfileLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            loadProfile()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profile)

        tvName = findViewById(R.id.tv_name)
        tvEmail = findViewById(R.id.tv_email)
        tvGender = findViewById(R.id.tv_gender)
        tvDob = findViewById(R.id.tv_dob)
        btnEdit = findViewById(R.id.btn_edit)
        progress = findViewById(R.id.progress)

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }

        btnEdit.setOnClickListener {
            editProfileLauncher.launch(Intent(this, CompleteProfileActivity::class.java))
        }

        // Runs after the views are bound, since loadProfile touches progress and btnEdit.
        loadProfile()
    }

    private fun loadProfile() {
        // If the application is not NorleliaApp, nothing loads and the progress bar never appears.
        val repo = (application as? NorleliaApp)?.customerRepository ?: return
        progress.visibility = View.VISIBLE
        // Edit stays disabled until the fetch returns, whatever its outcome.
        btnEdit.isEnabled = false
        // lifecycleScope cancels this coroutine when the activity is destroyed, so no view updates
        // run after that.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { repo.getProfile() }
            withContext(Dispatchers.Main) {
                progress.visibility = View.GONE
                btnEdit.isEnabled = true
                // On either error branch, the text views keep whatever they showed before.
                when (result) {
                    is CustomerResult.Success -> showProfile(result.data)
                    is CustomerResult.Error -> {
                        Toast.makeText(this@MyProfileActivity, result.message, Toast.LENGTH_SHORT).show()
                    }
                    is CustomerResult.NetworkError -> {
                        Toast.makeText(this@MyProfileActivity, "Network error.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun showProfile(profile: CustomerProfile) {
        // Null or whitespace-only values show a dash, e.g. "  " gives "—".
        tvName.text = profile.name?.trim()?.takeIf { it.isNotBlank() } ?: "—"
        tvEmail.text = profile.email?.trim()?.takeIf { it.isNotBlank() } ?: "—"
        tvGender.text = profile.gender?.trim()?.takeIf { it.isNotBlank() } ?: "—"
        tvDob.text = formatDobIndian(profile.dob)
    }

    /** Converts YYYY-MM-DD to DD/MM/YYYY; other formats are shown as they are. */
    private fun formatDobIndian(apiDob: String?): String {
        if (apiDob == null) return "—"
        val s = apiDob.trim()
        if (s.isEmpty()) return "—"
        val parts = s.split("-")
        // Input without dashes yields one part, and "1990-05" yields two; both return the trimmed
        // text unchanged.
        if (parts.size != 3) return s
        val (y, m, d) = parts
        // For example, "1990-05-07" becomes "07/05/1990".
        return "$d/$m/$y"
    }
}
