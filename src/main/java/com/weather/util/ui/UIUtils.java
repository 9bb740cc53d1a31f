package com.weather.util.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * View and display helpers.
 */
public final class UIUtils {
    private UIUtils() {
    }

    /** @return dp in pixels of the context's display, rounded */
    public static int convertDpToIntPixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** @return attr when the context's theme sets it, otherwise fallbackAttr */
    public static int getAttr(Context context, int attr, int fallbackAttr) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? attr : fallbackAttr;
    }

    /** Hides the soft keyboard that types into view. */
    public static void hideKeyboard(View view) {
        getInputMethodManager(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Focuses view and shows the soft keyboard for it. */
    public static void showKeyboard(View view) {
        view.requestFocus();
        getInputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private static InputMethodManager getInputMethodManager(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
