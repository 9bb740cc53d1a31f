/*
 * Checks that the privacy settings screen builds one pane from a template passed in its intent,
 * fills the pane's description and status, and that the pane's button opens the app's system
 * details settings. The template pairs a built pane layout with a Behavior of three lookup
 * strings: the location action, an about key and the location-and-GPS status check. The Screen
 * subclass supplies the privacy manager, so the activity gets its manager from the test.
 */
package com.weather.privacy.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import com.weather.privacy.PrivacyManager
import com.weather.privacy.R
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** The settings screen shows one pane per template it was given, wired to the registered actions. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivacySettingsActivityTest {

    /**
     * Every method call on this dynamic proxy returns null, whatever the method.
     */
    class Screen : PrivacySettingsActivity() {
        override val privacyManager: Single<out PrivacyManager> = Single.just(Proxy.newProxyInstance(
                javaClass.classLoader, arrayOf(PrivacyManager::class.java)) { _, _, _ -> null } as PrivacyManager)
    }

    @Test
    fun showsAPanePerTemplate() {
        val app = RuntimeEnvironment.getApplication()
        val layout = PrivacySettingsPaneView.Layout.Builder().setDescriptionText("Where you are").build(app)
        val template = PrivacySettingsActivity.SettingsTemplate(layout, PrivacySettingsActivity.Behavior(
                OnSettingsAction.Location.lookupString, "About_None", OnStatusCheck.LocationAndGps.lookupString))
        val intent = PrivacySettingsActivity.createIntent(app, Screen::class.java, Intent(), 0, 0, 0, "Privacy", template)

        val screen = Robolectric.buildActivity(Screen::class.java, intent).setup().get()
        // Runs any work still posted to the main looper after setup, before the panes are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle()

        val panes = screen.findViewById<LinearLayout>(R.id.root_list)
        assertEquals(1, panes.childCount)
        val pane = panes.getChildAt(0)
        assertEquals("Where you are", pane.findViewById<TextView>(R.id.privacy_setting_description).text)
        // no location permission: the disabled text
        assertEquals(app.getString(R.string.privacy_settings_location_disabled_default),
                pane.findViewById<TextView>(R.id.privacy_setting_status).text)
        pane.findViewById<android.view.View>(R.id.setting_button).performClick()
        // Robolectric records a started intent instead of launching it, so the location action is
        // checked by the intent's action alone.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).nextStartedActivity.action)
    }
}
