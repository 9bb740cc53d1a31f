/*
 * Turns the ongoing temperature notification on and off through its settings screen, and after
 * each step checks both the setting flag and the temperature alert stored on the Atlanta
 * favourite. Switching on shows the location list, tapping Atlanta's row gives it the alert, and
 * switching off clears both and shows the info text. Every interaction goes through tap(), which
 * presses the view around the click and then runs the main looper so that posted work finishes
 * before the assertions.
 */
package com.weather.alps.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.weather.alps.R;
import com.weather.alps.app.AppTesting;
import com.weather.alps.app.FlagshipApplication;
import com.weather.alps.notifications.OngoingTempNotificationHelper;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.enums.AlertType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The screen as the app starts it (the manifest's application, whose data manager posts the notification).
 */
@RunWith(RobolectricTestRunner.class)
public class OngoingTempSettingsActivityTest {

    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");

    private final FlagshipApplication app = FlagshipApplication.getInstance();

    @After
    public void tearDown() {
        // Atlanta is removed so that the favourite does not outlive the test; endProcess then runs
        // the app-level teardown.
        FixedLocations.getInstance().removeLocation(ATLANTA);
        AppTesting.endProcess();
    }

    @Test
    public void switchAndLocationListTurnTheNotificationOnAndOff() {
        // Atlanta is saved before the screen is built, so the location list can show it.
        FixedLocations.getInstance().addLocation(ATLANTA);
        final OngoingTempSettingsActivity screen = Robolectric.buildActivity(OngoingTempSettingsActivity.class).setup().get();
        final SwitchCompat settingSwitch = screen.findViewById(R.id.ongoing_temp_switch);
        // The feature is expected to start switched off.
        assertFalse(settingSwitch.isChecked());

        tap(settingSwitch);
        assertTrue(OngoingTempNotificationHelper.isOngoingTempEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ongoing_temp_scrollview).getVisibility());

        // choosing Atlanta gives it the alert
        final RecyclerView list = screen.findViewById(R.id.location_list);
        // A RecyclerView has no child rows until it is measured and laid out; a 1000 by 1000 px
        // box lets getChildCount see the rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView row = list.getChildAt(i).findViewById(R.id.location_radio);
            // Only the row whose radio text equals Atlanta's display name is tapped.
            if (ATLANTA.getDisplayName().equals(row.getText().toString())) {
                tap(row);
            }
        }
        assertTrue(atlanta().hasAlert(AlertType.TEMPERATURE));

        tap(settingSwitch);
        assertFalse(OngoingTempNotificationHelper.isOngoingTempEnabled());
        assertFalse(atlanta().hasAlert(AlertType.TEMPERATURE));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ongoing_temp_info).getVisibility());
    }

    private static SavedLocation atlanta() {
        // Reads Atlanta back from the stored favourites, since the alert is checked on the stored
        // copy; get() throws if Atlanta is no longer a favourite.
        return FixedLocations.getInstance().viewLocations().stream().filter(ATLANTA::equals).findFirst().get();
    }

    /** A user's tap: the switch acts only on pressed changes. */
    private static void tap(final View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        // Runs the work the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
