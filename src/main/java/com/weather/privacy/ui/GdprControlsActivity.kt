/*
 * Wires the buttons of a data-controls screen. The request and export buttons each read the email
 * from their own field at click time and pass it unchanged to a DataControls call.
 */
package com.weather.privacy.ui

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.widget.Button
import android.widget.EditText
import com.weather.privacy.DataControls
import com.weather.privacy.R

class GdprControlsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gdpr_controls)

        // The request button calls exportData, while the export button below calls
        // exportPortableData.
        findViewById<Button>(R.id.request_data_button).setOnClickListener {
            val emailEditText: EditText = findViewById(R.id.request_data_edit_text)
            val email = emailEditText.text.toString()
            DataControls.exportData(email)
        }

        findViewById<Button>(R.id.export_data_button).setOnClickListener {
            val emailEditText: EditText = findViewById(R.id.export_data_edit_text)
            val email = emailEditText.text.toString()
            DataControls.exportPortableData(email)
        }

        findViewById<Button>(R.id.delete_data_button).setOnClickListener { }
    }
}
