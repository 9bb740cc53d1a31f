/*
 * Shows the privacy WebView page, and when the user asks to delete their data, shuts down
 * background work and restarts the app with its data cleared. onDeleteDataPressed only sets a
 * flag. The actual work waits until onStop, when the user leaves the screen. The main-looper
 * handler created in onCreate is needed by onStop to schedule the restart.
 */
package com.weather.alps.privacy;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import com.evernote.android.job.JobManager;
import com.weather.alps.R;
import com.weather.alps.gradient.GradientUtils;
import com.weather.alps.mesh.MeshControlJobIntentService;
import com.weather.alps.processvulture.ProcessVulture;
import com.weather.privacy.ui.WebViewActivity;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * Special extension of the WebViewActivity that shuts down background work and restarts the app
 * after the user has asked to delete their data.
 */
public class PrivacyRightsWebViewActivity extends WebViewActivity {
	private static final String TAG = "PrivacyRightsWebViewA";

	/**
	 * Set only by onDeleteDataPressed and read in onStop.
	 */
	private boolean deletePressed;
	private Handler handler;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "onCreate: savedInstanceState=%s", savedInstanceState);
		super.onCreate(savedInstanceState);
		handler = new Handler(Looper.getMainLooper());
		final int statusBarColorResource = getResources().getColor(R.color.darkGradientStartColor);
		GradientUtils.setSystemBarColors(getWindow(), statusBarColorResource);
		initToolbar();
	}

	@Override
	protected void onStop() {
		LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "onStop");
		if (deletePressed) {
			Toast.makeText(this, R.string.app_will_restart, Toast.LENGTH_LONG).show();
			// Mesh shutdown is queued and every scheduled job cancelled before the restart is
			// posted.
			MeshControlJobIntentService.enqueueWork(this, MeshControlJobIntentService.getShutdownIntent(this));
			JobManager.instance().cancelAll();
			// The 500 ms delay gives the shutdown request and toast a moment before triggerRebirth
			// ends this process; nuke is true, so app data is cleared first.
			handler.postDelayed(() -> ProcessVulture.triggerRebirth(this, true), 500);
		}
		super.onStop();
	}

	private void initToolbar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setIcon(null);
		}
	}

	@Override
	public void onDeleteDataPressed() {
		LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "onDeleteDataPressed");
		deletePressed = true;
	}
}
