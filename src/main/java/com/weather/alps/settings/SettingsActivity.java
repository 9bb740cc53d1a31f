/*
 * Hosts one settings fragment, chosen from a SettingsSubsection passed as a serializable intent
 * extra. createSettingsActivity writes the extra under the "section" key and onCreate reads it
 * back. When the extra is missing or null, onCreate falls back to the general settings page, then
 * puts the matching fragment into the content container.
 */
package com.weather.alps.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;

import com.weather.alps.gradient.GradientUtils;
import com.weather.alps.ui.ToolBarUtils;
import com.weather.privacy.R;

/**
 * Hosts the settings fragments for the requested subsection.
 */
public class SettingsActivity extends AppCompatActivity {

    public static Intent createSettingsActivity(Context context, SettingsSubsection subsection) {
        final Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(SECTION_INTENT_TAG, subsection);
        return intent;
    }

    private static final String SECTION_INTENT_TAG = "section";


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        ToolBarUtils.initialize(this, (Toolbar) findViewById(R.id.toolbar), true, false);
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        GradientUtils.setSystemBarColors(window, getResources().getColor(R.color.toolbar_background_color));

        // Also stays null when the intent carries no extras at all.
        SettingsSubsection initialDisplay = null;
        final Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey(SECTION_INTENT_TAG)) {
            initialDisplay = (SettingsSubsection) b.getSerializable(SECTION_INTENT_TAG);
        }

        navigateToSettingSubsection(initialDisplay != null ? initialDisplay : SettingsSubsection.SETTINGS);
    }

    private void navigateToSettingSubsection(final SettingsSubsection subSection) {
        final Fragment fragment;
        // MY_ALERTS and ABOUT have their own fragments; SETTINGS and any other value get
        // SettingsFragment.
        switch (subSection) {
            case MY_ALERTS:
                fragment = new AlertSettingsFragment();
                break;
            case ABOUT:
                fragment = new AboutFragment();
                break;
            default:
                fragment = new SettingsFragment();
                break;
        }

        // replace removes any fragment already in the container, and the transaction is not added
        // to the back stack, so pressing back leaves the activity.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.sectionContentView, fragment)
                .commit();
    }
    
}
