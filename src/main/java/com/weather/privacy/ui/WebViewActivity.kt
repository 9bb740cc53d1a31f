package com.weather.privacy.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.weather.privacy.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.HashMap
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * This activity is a webview based activity that can be used to allow users to interact
 * with a privacy policy. Use [createIntent] to create an `Intent`
 * to start this activity.
 */
open class WebViewActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentViewId())
        val webView = findViewById<WebView>(R.id.webview)

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true

        val extras = intent.extras
        // A missing headers bundle becomes an empty one, so both header loops below run without
        // null checks.
        var headersBundle: Bundle? = extras?.getBundle(HEADERS)
        if (headersBundle == null) {
            headersBundle = Bundle()
        }
        // Runs before any load because a JavaScript interface is only visible to pages loaded
        // after it is added.
        webViewPreload(webView)
        if (extras != null) {
            val forceHtml = extras.getBoolean(FORCE_HTML)
            val url = extras.getString(URL)
            // Remote WebView debugging is turned on only for debuggable builds; the call exists
            // from KitKat onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                WebView.setWebContentsDebuggingEnabled(true)
            }

            if (forceHtml) {
                // If we're forcing HTML, then we want to do something
                // a little different. We fetch the page ourselves with
                // the correct headers and display the returned content.
                val headersBuilder = Headers.Builder()
                // Each bundle entry becomes one request header on the manual fetch.
                for (key in headersBundle.keySet()) {
                    headersBuilder.add(key, headersBundle.getString(key))
                }
                val headers = headersBuilder.build()

                // The observeOn to the io scheduler moves the blocking execute() in the map off
                // the main thread.
                Single.just(OkHttpClient()
                ).observeOn(Schedulers.io()
                ).map { okHttpClient: OkHttpClient ->
                    val builder = Request.Builder()
                    val response = okHttpClient.newCall(builder
                            .url(url!!)
                            .headers(headers)
                            .build()
                    ).execute()
                    // Whatever the server returns is shown as HTML; a failure here or in the
                    // request goes to the error consumer.
                    response.body()!!.string()
                }.observeOn(AndroidSchedulers.mainThread()
                ).subscribe(Consumer<String> { content ->
                    webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null)
                }, Consumer { throwable ->
                    webView.loadData(getString(R.string.privacy_screen_offline), "text/plain", "UTF-8")
                    // The user sees the offline string as plain text in place of the page.
                    Log.e(WebViewActivity.TAG, "Failed to make network request", throwable)
                })
            } else {
                // loadUrl takes headers as a map, so the bundle is copied into one.
                val headers = HashMap<String, String>()
                for (key in headersBundle.keySet()) {
                    headers[key] = headersBundle.getString(key)
                }
                // These headers go only with this first request, not with later navigations.
                webView.loadUrl(url, headers)
            }
        }
    }

    /**
     * Meant to be overridden by subclasses! This method allows you to specify the layout of
     * this activity.
     *
     * @return The layout resource to use for this activity.
     */
    @LayoutRes
    open fun getContentViewId(): Int {
        return R.layout.activity_webview
    }

    /**
     * This method is called before the [WebView] is displayed
     * so that subclasses can customize the webview object.
     *
     * @param webView The [WebView] to customize.
     */
    protected open fun webViewPreload(webView: WebView) {
        addDeleteDataHook(webView)
    }

    /**
     * Adds a JavaScript hook to the delete data phase of the privacy
     * screen. This allows activities to respond to a user deleting
     * their data using [onDeleteDataPressed] and [afterOnDeleteDataPressed].
     * Nominally, the below snippet is injected into the [WebView].
     * <pre>
     * var deleteDataButton = document.getElementById('forget-me-button');
     * if (deleteDataButton != undefined) {
     * var oldBehavior = deleteDataButton.onclick;
     * deleteDataButton.onclick = function() {deletionListener.onDelete(); oldBehavior(); deletionListener.afterOnDelete();};
     * }
     * </pre>
     *
     * @param webView The webview to add the delete data hook to.
     */
    protected open fun addDeleteDataHook(webView: WebView) {
        // The name "deletionListener" must match the identifier used in deleteHookScript.
        webView.addJavascriptInterface(DeleteButtonListener(), "deletionListener")
        // Wraps the button's existing onclick so onDelete fires before it and afterOnDelete after
        // it; pages without 'forget-me-button' are left unchanged.
        val deleteHookScript =
                "var deleteDataButton = document.getElementById('forget-me-button');\n" +
                        "if (deleteDataButton != undefined) {\n" +
                        "  var oldBehavior = deleteDataButton.onclick;\n" +
                        "  deleteDataButton.onclick = function() { deletionListener.onDelete(); oldBehavior(); deletionListener.afterOnDelete(); };\n" +
                        "}"
        // Replaces any client set earlier, so a subclass that sets its own client after this call
        // drops the hook.
        webView.webViewClient = object : WebViewClient() {
            // Runs on every finished page load, so the hook is injected again after each
            // navigation.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Inject the hook once the page has loaded so the button exists
                view?.evaluateJavascript(deleteHookScript, PageFinishedCallback)
            }
        }
    }

    /**
     * Called when the user clicks the delete data button. The actual
     * process of deleting the data is not executed at this
     * point and this call is made before devices perform the delete.
     */
    open fun onDeleteDataPressed() {}

    /**
     * Called when the user clicks the delete data button. This is
     * called after the user clicks to delete their data button.
     * This is provided in addition to [onDeleteDataPressed].
     */
    protected open fun afterOnDeleteDataPressed() {}

    /**
     * Private inner class to forward calls from the webview to this
     * activity. Used primarily to respond to callbacks from the webpage.
     */
    private inner class DeleteButtonListener {
        /**
         * This callback is triggered after the user clicks the "delete data" button
         * but before the data is actually deleted from devices.
         */
        @JavascriptInterface
        fun onDelete() {
            // JavaScript bridge calls arrive on a WebView background thread, not the main thread,
            // so overrides must not touch views directly.
            onDeleteDataPressed()
        }

        /**
         * This callback is triggered after the user clicks the "delete data" button
         * after the data has been deleted.
         */
        @JavascriptInterface
        fun afterOnDelete() {
            afterOnDeleteDataPressed()
        }
    }

    companion object {
        /**
         * These keys are shared by createIntent and onCreate and must stay in step.
         */
        private const val URL = "URL"
        private const val HEADERS = "HEADERS"
        private const val FORCE_HTML = "FORCE_HTML"
        private val TAG =  WebViewActivity::class.java.getSimpleName()

        /**
         * Creates an [Intent] for [WebViewActivity]. By default, the supplied URL is loaded
         * directly in the web view, but this can be overridden by setting `forceHtml`
         * to true. If forceHtml is set to true, then content must be valid HTML.
         *
         * @param context         The context using this intent.
         * @param url             The *complete* URL to display in the web view.
         * @param forceHtml       Forces the contentView to display the HTML directly in the application.
         * @param act             The activity class to instance for this activity. Defaults to [WebViewActivity]
         * @param headers         The HTTP headers to include with the request.
         * @return `Intent` that can be used to launch this activity.
         */
        fun createIntent(context: Context, url: String, forceHtml: Boolean = false, act: Class<out WebViewActivity> = WebViewActivity::class.java, headers: Map<String, String>? = null): Intent {
            // act allows a subclass to be launched with the same extras.
            val intent = Intent(context, act)
            intent.putExtra(URL, url)
            intent.putExtra(FORCE_HTML, forceHtml)

            // With null headers no HEADERS extra is added, and onCreate then sends no extra
            // headers.
            headers?.let {
                val bundle = Bundle()
                for ((key, value) in it.entries) {
                    bundle.putString(key, value)
                }
                intent.putExtra(HEADERS, bundle)
            }

            return intent
        }
    }
}
