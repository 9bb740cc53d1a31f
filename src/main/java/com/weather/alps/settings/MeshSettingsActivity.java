/*
 * Shows one switch that turns the mesh feature on or off, backed by MeshSettings. onCreate sets up
 * the toolbar and window colours. When the app config supplies an info URL, onCreate also appends
 * a bold link to the description text. onResume syncs the switch from MeshSettings and installs
 * the listener that saves each change, resets the mesh notification timestamp on enable and posts
 * an analytics event. After each toggle the switch is locked for five seconds.
 */
package com.weather.alps.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.weather.alps.analytics.LocalyticsHandler;
import com.weather.alps.analytics.mesh.LocalyticsMeshToggledEvent;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.gradient.GradientUtils;
import com.weather.alps.mesh.MeshSettings;
import com.weather.alps.ui.ToolBarUtils;
import com.weather.alps.util.permissions.LinkMovementMethodCheck;
import com.weather.privacy.R;
import com.weather.util.config.ConfigException;
import com.weather.util.prefs.TwcPrefs;

public class MeshSettingsActivity extends AppCompatActivity {

    SwitchCompat meshSwitch;
    MeshSettings meshSettings;

    /**
     * Plain explicit intent; the activity reads no extras.
     */
    public static Intent create(final Context context) {
        return new Intent(context, MeshSettingsActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_mesh);

        this.meshSettings = new MeshSettings(this);

        ToolBarUtils.initialize(this, (Toolbar) findViewById(R.id.toolbar), true, false);
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        GradientUtils.setSystemBarColors(window, getResources().getColor(R.color.toolbar_background_color));

        meshSwitch = (SwitchCompat)findViewById(R.id.mesh_viewSwitch_mainControl);

        // Starts empty so that a ConfigException, which is swallowed, leaves the URL empty and the
        // link step below is skipped.
        String meshInfoUrl = "";
        try {
            meshInfoUrl = ConfigManagerManager.getInstance().getAppConfig().meshInfoUrl;
        } catch (ConfigException e) {
            // ignore
        }

        if (!meshInfoUrl.isEmpty()) {
            TextView meshInfoTextView = (TextView) findViewById(R.id.mesh_infoTextView_description);
            // The current description text plus link markup, e.g. "Text." becomes "Text. <b><a
            // href=URL>label</a></b>" before it is parsed as HTML, where label is the learnMore
            // string.
            String fullSummaryText = meshInfoTextView.getText().toString()
                    + String.format(" <b><a href=\"%s\">%s</a></b>", meshInfoUrl, getString(R.string.learnMore));
            Spannable spans = (Spannable) Html.fromHtml(fullSummaryText);
            // The search range uses the length of the HTML source, which is at least as long as
            // the parsed text, so every link span is covered.
            for (URLSpan urlSpan : spans.getSpans(0, fullSummaryText.length(), URLSpan.class)) {
                // Adds a second span over each link's range whose draw step turns underline off.
                spans.setSpan(new UnderlineSpan() {
                    @Override
                    public void updateDrawState(TextPaint tp) {
                        tp.setUnderlineText(false);
                    }
                }, spans.getSpanStart(urlSpan), spans.getSpanEnd(urlSpan), 0);
            }

            meshInfoTextView.setText(spans);
            // Without a movement method a TextView does not react to taps on its link spans.
            meshInfoTextView.setMovementMethod(new LinkMovementMethodCheck());
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reread on every resume, so a change made elsewhere while this screen was paused is
        // shown.
        meshSwitch.setChecked(meshSettings.isEnabled());
        meshSwitch.setText(meshSettings.isEnabled() ? R.string.on : R.string.off);

        // A new listener replaces the previous one on each resume.
        meshSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Locks the switch before saving, so further taps during the next five seconds are
            // ignored.
            setUnclickableDelayThenSetClickable();
            meshSettings.setEnabled(isChecked);
            meshSwitch.setText(isChecked ? R.string.on : R.string.off);

            // Reset the last shown timestamp of the mesh notification when enabling
            if (isChecked) {
                // Zeroes the stored last-shown time of the mesh notification each time the feature
                // is turned on.
                TwcPrefs.getInstance().edit().putLong(TwcPrefs.Keys.MESH_NOTIFICATION_LAST_SHOWN_TIMESTAMP, 0).apply();
            }

            // Posted for both directions, carrying the new state.
            final LocalyticsMeshToggledEvent localyticsEvent = new LocalyticsMeshToggledEvent(isChecked);
            localyticsEvent.postTo(LocalyticsHandler.getInstance());
        });
    }

    /**
     * Clicks are restored after 5000 ms only if the activity is not finishing by then.
     */
    void setUnclickableDelayThenSetClickable() {
        meshSwitch.setClickable(false);
        meshSwitch.postDelayed(() -> {
            if (! isFinishing()) {
                meshSwitch.setClickable(true);
            }
        }, 5000);
    }
}
