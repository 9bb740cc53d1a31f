/*
 * Installs a Toolbar as an activity's support action bar and shows the title in a TextView inside
 * the toolbar instead of the built-in title.
 */
package com.weather.alps.ui;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.weather.alps.R;

public final class ToolBarUtils {

    public static void initialize(final AppCompatActivity activity, final Toolbar toolBar, final boolean showTitle, final boolean showHomeAsUp) {
        // Passes the activity's current title, read before the other overload clears it.
        initialize(activity, toolBar, showTitle, showHomeAsUp, activity.getTitle());
    }

    public static void initialize(final AppCompatActivity activity, final Toolbar toolBar, final boolean showTitle, final boolean showHomeAsUp, final CharSequence toolBarTitle) {
        // A null toolbar leaves the activity untouched.
        if (toolBar != null) {
            activity.setSupportActionBar(toolBar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(showTitle);
                actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
                // Blanking the activity title keeps the built-in title empty even with showTitle
                // true.
                activity.setTitle("");
                setToolbarTitle(toolBar, toolBarTitle);
            }
        }
    }

    public static void setToolbarTitle(Toolbar toolBar, CharSequence title) {
        // Without a tv_toolbar_title view the call does nothing.
        TextView titleTv = (TextView) toolBar.findViewById(R.id.tv_toolbar_title);
        if (titleTv != null) {
            titleTv.setText(title);
        }
    }

}
