/*
 * Provides a two-state preference that shows its state as an on or off label in a custom widget
 * layout and ignores clicks on its row.
 */
package com.weather.alps.settings;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.TwoStatePreference;
import android.util.AttributeSet;
import android.widget.TextView;

import com.weather.privacy.R;
import com.weather.util.ui.UIUtils;

/**
 * Two-state preference whose widget shows an ON/OFF label for its checked state.
 */
public class OnOffPreference extends TwoStatePreference {


    public OnOffPreference(Context context) {
        this(context, null);
    }

    public OnOffPreference(Context context, AttributeSet attrs) {
        // The default style attribute comes from UIUtils.getAttr, given the switch preference
        // style attribute and the platform preference style as the second argument.
        this(context, attrs, UIUtils.getAttr(context, R.attr.switchPreferenceStyle, android.R.attr.preferenceStyle));
    }

    public OnOffPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The widget layout must contain tv_on_off, which onBindViewHolder looks up and fills.
        setWidgetLayoutResource(R.layout.preference_widget_onoff);
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView textView = (TextView) holder.findViewById(R.id.tv_on_off);
        // The label reflects isChecked at bind time; a later state change shows only after the row
        // is bound again.
        textView.setText(isChecked() ? R.string.on : R.string.off);
    }

    @Override
    protected void onClick() {
        // Intentionally empty: clicking does not toggle the checked state
    }


}
