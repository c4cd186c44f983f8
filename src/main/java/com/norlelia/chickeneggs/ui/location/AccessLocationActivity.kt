/*
 * Shows the location screen and attaches click listeners to its current-location and
 * search-location buttons.
 */
package com.norlelia.chickeneggs.ui.location

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.norlelia.chickeneggs.R

class AccessLocationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.accesslocation_activity)
        findViewById<MaterialButton>(R.id.btn_current_location).setOnClickListener { }
        findViewById<MaterialButton>(R.id.btn_search_location).setOnClickListener { }
    }
}
