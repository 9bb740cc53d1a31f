/*
 * Downloads a web page's HTML with a shared OkHttp client off the main thread and shows the text
 * in a WebView through loadData. The page address comes in as the "URL" extra that createIntent
 * sets. Without that extra nothing is fetched, and only the toolbar is set up. The ToastingWaiter
 * runs the fetch and sends the body to loadHtml, or any error to displayError. The same waiter is
 * also handed to the base activity as its lifecycle delegate.
 */
package com.weather.alps.privacy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.weather.alps.R;
import com.weather.alps.app.TWCBaseActivity;
import com.weather.alps.gradient.GradientUtils;
import com.weather.alps.lifecycle.LifecycleDelegate;
import com.weather.alps.ui.ToastingWaiter;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import io.reactivex.Single;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PrivacyPolicyWebViewActivity extends TWCBaseActivity {
	private WebView webView;
	private ToastingWaiter toastingWaiter;

	/**
	 * The extra key must match the "URL" key that onCreate reads back.
	 */
	public static Intent createIntent(Context context, String url) {
		final Intent intent = new Intent(context, PrivacyPolicyWebViewActivity.class);
		intent.putExtra("URL", url);
		return intent;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate so getLifecycleDelegate has a waiter to return if the base
		// class asks for it during its own onCreate.
		toastingWaiter = new ToastingWaiter(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_privacy_policy);
		webView = (WebView) findViewById(R.id.privacy_policy_webview);

		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		final int statusBarColorResource = getResources().getColor(R.color.darkGradientStartColor);
		GradientUtils.setSystemBarColors(getWindow(), statusBarColorResource);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			final String url = extras.getString("URL");
			if (url != null) {
				// WebView.setWebContentsDebuggingEnabled only exists from KitKat, and it is
				// switched on here only for debuggable builds.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
						WebView.setWebContentsDebuggingEnabled(true);
					}
				}

				// Fetch the page body off the main thread; the response is always closed
				final Single<String> privacyXmlSingle =
						Single.fromCallable(() -> {
							// The request is built inside the callable, so no network work starts
							// until waitSingle subscribes.
							final Request request = new Request.Builder()
									.url(url)
									.build();

							try (final Response response = OkHttpClientLazyHolder.getInstance().newCall(request)
									.execute()) {
								// Reads the whole body into one string before it is passed on.
								return response.body().string();
							}
						});

				// On success the body goes to loadHtml; on failure the Throwable goes to
				// displayError.
				toastingWaiter.waitSingle(privacyXmlSingle, this::loadHtml, this::displayError);
			}
		}
		initToolbar();
	}

	@Override
	protected LifecycleDelegate getLifecycleDelegate() {
		return toastingWaiter;
	}

	private void loadHtml(final String htmlString) {
		// loadData with a null encoding treats the data as URL-encoded, where a bare '#' would cut
		// off the page. '%' is escaped first so the '%' added for '#' is not escaped twice: "50%
		// #1" becomes "50%25 %231".
		webView.loadData(htmlString.replace("%", "%25").replace("#", "%23"), "text/html; charset=UTF-8", null);
	}

	private void displayError(final Throwable error) {
		LogUtils.e("PrivacyWebView", LoggingMetaTags.TWC_PRIVACY, error, "Error loading webview data");
		// The fallback message is sent as plain text, so it needs no escaping.
		webView.loadData(getString(R.string.unable_to_load), "text/plain; charset=UTF-8", null);
	}

	private void initToolbar() {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setIcon(null);
		}
	}

	/**
	 * Lazily creates a single OkHttpClient with its own disk cache for the privacy policy pages.
	 */
	private static final class OkHttpClientLazyHolder {
		/**
		 * The holder class is only initialised on the first getInstance call, so the client and
		 * its cache are built once, lazily, under the JVM's class-initialisation lock.
		 */
		private static final OkHttpClient INSTANCE = getOkHttpClient();

		public static OkHttpClient getInstance() {
			return INSTANCE;
		}

		private static OkHttpClient getOkHttpClient() {
			// The cache lives in a subfolder of the app cache directory, with a limit of 20 * 1024
			// * 1024 = 20,971,520 bytes. Each of the connect, read and write timeouts is 30
			// seconds.
			final File cacheDirectory = new File(AbstractTwcApplication.getAppContext().getCacheDir().getAbsolutePath(), "PRIVACY_POLICY_WEB_VIEW_CACHE");
			return new OkHttpClient.Builder()
					.connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.writeTimeout(30, TimeUnit.SECONDS).cache(new Cache(cacheDirectory, 20 * 1024 * 1024)).build();
		}
	}

}
