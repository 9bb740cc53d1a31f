/*
 * Drives the GDPR controls screen under Robolectric: it types a different address into each of two
 * fields, clicks the three request buttons, then reads back what was logged under the DataControls
 * tag. The expected log holds exactly two messages, one per typed address, in click order, so the
 * delete click is expected to log nothing under that tag.
 */
package com.weather.privacy.ui

import android.app.Application
import android.widget.EditText
import com.weather.privacy.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The GDPR controls screen makes each data request with the address typed beside its button. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GdprControlsActivityTest {

    @Test
    fun requestsCarryTheTypedAddress() {
        // setupActivity runs the activity through create, start and resume, so its views exist
        // before the fields are filled.
        val screen = Robolectric.setupActivity(GdprControlsActivity::class.java)
        screen.findViewById<EditText>(R.id.request_data_edit_text).setText("a@example.com")
        screen.findViewById<EditText>(R.id.export_data_edit_text).setText("b@example.com")

        screen.findViewById<android.view.View>(R.id.request_data_button).performClick()
        screen.findViewById<android.view.View>(R.id.export_data_button).performClick()
        screen.findViewById<android.view.View>(R.id.delete_data_button).performClick()

        assertEquals(listOf("Data export requested for a@example.com", "Portable data export requested for b@example.com"),
                ShadowLog.getLogsForTag("DataControls").map { it.msg })
    }
}
