package com.weather.privacy.ui

import android.webkit.ValueCallback

/**
 * Swallows the result of a JavaScript call.
 */
internal object PageFinishedCallback : ValueCallback<String> {
     /**
      * The injected script's result is not needed, so it is ignored.
      */
     override fun onReceiveValue(value: String?) {
        /* no-op */
    }
}
