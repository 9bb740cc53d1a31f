/*
 * Builds the URL and Intent that open a DSR portal page in a WebViewActivity. The request is
 * serialized to JSON, Base64-encoded and placed in the data query parameter. The default locale
 * becomes a path segment. The intent carries fixed privacy and experience headers plus the DSX
 * value as a Bundle extra.
 */
package com.weather.privacy

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Base64
import com.google.gson.GsonBuilder
import com.weather.privacy.ui.WebViewActivity
import java.util.Locale

class DsrUtilities {
    companion object {

        /**
         * Created on first use. HTML escaping is off, so characters such as < or = stay literal in
         * the JSON.
         */
        val gson by lazy {
            GsonBuilder()
                    .disableHtmlEscaping()
                    .create()
        }

        fun getDsrUrl(request: DsrControlsData, weatherServer: String): String {
            val base64Data: String = Base64.encodeToString(gson.toJson(request)
                    .toByteArray(), Base64.NO_WRAP)
            // toLanguageTag needs API 21. Older devices join language and country by hand, so en
            // and US give en-US.
            val locale = if (Build.VERSION.SDK_INT >= 21) {
                Locale.getDefault().toLanguageTag()
            } else {
                "${Locale.getDefault().language}-${Locale.getDefault().country}"
            }

            return "https://${if(weatherServer.isNotEmpty()) "$weatherServer." else "" }dsr-portal.example/$locale/dsr?data=$base64Data"
        }

        /**
         * Java callers also get overloads that omit activity, or both activity and weatherServer.
         */
        @JvmOverloads
        @JvmStatic
        fun getDsrRequestIntent(context: Context, request: DsrControlsData, dsx: String?, activity: Class<out WebViewActivity> = WebViewActivity::class.java, weatherServer: String = ""): Intent {
            val headers = Bundle().apply {
                putString("TWC-Privacy", "gdpr")
                putString("TWC-Experience", "webview")
                putString("TWC-DSX", dsx)
            }
            return WebViewActivity.createIntent(context, getDsrUrl(request, weatherServer), false, activity).apply { putExtra("HEADERS", headers) }
        }
    }
}
