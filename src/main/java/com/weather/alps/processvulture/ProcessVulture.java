/*
 * Restarts the app in a fresh process, optionally wiping its stored data first. triggerRebirth
 * creates a "_vulture_" cache marker file, starts this activity in a new task with the intents to
 * launch next and an optional nuke flag, then exits the calling process. When the activity starts,
 * it either clears data on a background AsyncTask or goes straight to restart. restart deletes the
 * marker, starts the stored intents and exits in turn. isVultureProcess reports whether the
 * current process name ends in ":vulture".
 */
package com.weather.alps.processvulture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.weather.util.device.FileUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Kills the current process and restarts the app, optionally clearing all app data first.
 */
public final class ProcessVulture extends Activity {
	private static final String TAG = "ProcessVulture";

	/**
	 * An empty array passed to toArray so it returns an Intent[] of the right length.
	 */
	final public static Intent[] INTENTS = {};

	public static void triggerRebirth(final Context context, final boolean nuke) {
		// With no explicit targets, the app restarts at the default launch activity that
		// getRestartIntent finds.
		triggerRebirth(context, nuke, ProcessVulture.getRestartIntent(context));
	}

	public static File getVultureFile() {
		return FileUtils.getCacheFile("_vulture_");
	}

	public static void triggerRebirth(final Context context, final boolean nuke, final Intent... nextActivityIntents) {
		final File file = FileUtils.createCacheFile("_vulture_");
		LogUtils.i(TAG, LoggingMetaTags.TWC_GENERAL, "triggerRebirth: nuke=%s, nextIntents=%s, file=%s", nuke, nextActivityIntents, file != null ? file.getAbsolutePath() : null);

		final Intent vultureIntent = new Intent(context, ProcessVulture.class);
		// NEW_TASK lets the activity be started from any Context, not only from an Activity.
		vultureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The varargs array is copied into an ArrayList because putParcelableArrayListExtra takes
		// an ArrayList.
		vultureIntent.putParcelableArrayListExtra("vulture_restart_intents", new ArrayList<>(Arrays.asList(nextActivityIntents)));
		if (nuke) {
			vultureIntent.putExtra("vulture_nuke", true);
		}
		context.startActivity(vultureIntent);
		// The caller's process exits straight after the start request, so code after
		// triggerRebirth does not run.
		killCurrentProcess();
	}

	/**
	 * Gets/computes Intent for app restart.
	 */
	private static Intent getRestartIntent(final Context context) {
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		// NEW_TASK together with CLEAR_TASK drops the existing task, so the restarted activity
		// becomes the only one in it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		final String pkg = context.getPackageName();
		// Returns the first ACTION_MAIN/DEFAULT activity that belongs to this package. If there is
		// none, it throws IllegalStateException.
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
			final ActivityInfo activity = info.activityInfo; // candidate
			if (activity.packageName.equals(pkg)) {
				intent.setComponent(new ComponentName(pkg, activity.name));
				return intent;
			}
		}
		throw new IllegalStateException("Unable to determine default activity for " + pkg
				+ ". Does an activity specify the DEFAULT category in its intent filter?");
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("vulture_nuke", false)) {
			LogUtils.i(TAG, LoggingMetaTags.TWC_GENERAL, "onCreate: clearing all app data and restarting...");
			new ClearDataAsyncTask().execute();
		} else {
			LogUtils.i(TAG, LoggingMetaTags.TWC_GENERAL, "onCreate: restarting...");
			restart();
		}
	}

	@SuppressLint("StaticFieldLeak")
	private final class ClearDataAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			LogUtils.i(TAG, LoggingMetaTags.TWC_GENERAL, "doInBackground: clear data");

			FileUtils.clearDirectory(getFilesDir());
			// The parent of the cache directory is normally the app's data directory, so this
			// clears the databases, preferences and cache stored under it as well.
			FileUtils.clearDirectory(getCacheDir().getParentFile());

			LogUtils.i(TAG, LoggingMetaTags.TWC_GENERAL, "doInBackground: done");
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean res) {
			LogUtils.i(TAG, LoggingMetaTags.TWC_GENERAL, "onPostExecute: restart");
			// onPostExecute runs on the main thread after clearing, so the restart only happens
			// once doInBackground has finished.
			restart();
		}
	}

	private void restart() {
		final boolean deleted = FileUtils.deleteCacheFile("_vulture_");
		LogUtils.i(TAG, LoggingMetaTags.TWC_GENERAL, "restart: marker file deleted=%s", deleted);
		// startActivities launches the stored intents in order, with the last one ending up on
		// top.
		startActivities((getIntent().getParcelableArrayListExtra("vulture_restart_intents").toArray(INTENTS)));
		killCurrentProcess();
	}

	public static void killCurrentProcess() {
		final int currentPid = android.os.Process.myPid();
		LogUtils.i(TAG, LoggingMetaTags.TWC_GENERAL, "killCurrentProcess: currentPid=%s", currentPid);
		// System.exit(0) ends the whole VM; the pid is only logged.
		System.exit(0);
	}

	/**
	 * Returns true if the current process is the Vulture process.
	 */
	public static boolean isVultureProcess(Context context) {
		final int currentPid = android.os.Process.myPid();

		final ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

		final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager != null ? manager.getRunningAppProcesses() : null;
		if (runningAppProcesses != null) {
			for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
				// Only the entry whose pid matches this process is checked for the ":vulture" name
				// suffix. A missing ActivityManager or process list yields false.
				if (processInfo.pid == currentPid) {
					if (processInfo.processName.endsWith(":vulture")) {
						LogUtils.i(TAG, LoggingMetaTags.TWC_GENERAL, "isVultureProcess: Vulture. currentPid=%s", currentPid);
						return true;
					}
				}
			}
		}
		LogUtils.i(TAG, LoggingMetaTags.TWC_GENERAL, "isVultureProcess: Not Vulture. currentPid=%s", currentPid);
		return false;
	}
}
