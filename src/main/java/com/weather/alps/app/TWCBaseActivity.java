package com.weather.alps.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.localytics.android.Localytics;
import com.weather.alps.lifecycle.LifecycleDelegate;
import com.weather.alps.lifecycle.NoopLifecycleDelegate;
import com.weather.util.log.LogUtils;

/**
 * Base Activity class for the TWC app.
 */
public abstract class TWCBaseActivity extends AppCompatActivity {
	protected final String TAG = LogUtils.getTag(getClass());
	/**
	 * True only between onStart and onStop. Subclasses check it before starting other activities.
	 */
	private boolean isVisible;

	public boolean isVisible() {
		return isVisible;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dismiss the keyguard when this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// Move the icon away from the left edge of the screen a bit.
		ImageView iconView = (ImageView) findViewById(android.R.id.home);
		if (iconView != null) {
			iconView.setPadding(getResources().getDimensionPixelSize(2131165380), 0, 0, 0);
		}
	}

	@Override
	public void onStart() {
		super.onStart();    // Put this first in the lifecycle method
		// Set before the delegate runs so the delegate already sees the activity as visible.
		isVisible = true;
		getLifecycleDelegate().onStart();
	}

	@Override
	public void onResume() {
		super.onResume();    // Put this first in the lifecycle method
	}

	@Override
	public void onPause() {
		super.onPause();    // Put this first in the lifecycle method
	}

	@Override
	public void onStop() {
		// Cleared before the delegate's onStop so nothing started from there treats the activity
		// as visible.
		isVisible = false;
		getLifecycleDelegate().onStop();
		super.onStop();    // Put this last in the lifecycle method
	}

	@Override
	protected void onDestroy() {
		getLifecycleDelegate().onDestroy();
		super.onDestroy();
	}

	/**
	 * Override if needed. Call to super first
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Override if needed. Call to super first
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	/**
	 * Override if needed. Call to super first
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Passes each new intent to Localytics so push notification opens are handled.
		Localytics.onNewIntent(this, intent);
		Localytics.handlePushNotificationOpened(intent);
	}

	@Override
	public void onBackPressed() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        android.app.FragmentManager fm = getFragmentManager();
        // Pops only while more than one entry remains. The last fragment stays, and the back press
        // then finishes the activity.
        if (supportFragmentManager != null && supportFragmentManager.getBackStackEntryCount() > 1) {
            supportFragmentManager.popBackStack();
		} else if (fm.getBackStackEntryCount() > 1) {
			fm.popBackStack();
		} else {
			super.onBackPressed();
		}
	}

    /**
     * Default no-op delegate, so the lifecycle calls above never need a null check.
     */
    private final LifecycleDelegate noopLifecycleDelegate = new NoopLifecycleDelegate();

    /**
     * Called from onStart, onStop and onDestroy; an override must return a non-null delegate by
     * onStart.
     */
    protected LifecycleDelegate getLifecycleDelegate() {
        return noopLifecycleDelegate;
    }
}
