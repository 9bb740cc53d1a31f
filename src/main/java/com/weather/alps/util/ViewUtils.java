package com.weather.alps.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

/**
 * View and window helpers.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /** Tints the icon of every item of menu with color. */
    public static void tintAllMenuIcons(int color, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            final Drawable icon = item.getIcon();
            if (icon != null) {
                final Drawable tinted = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(tinted, color);
                item.setIcon(tinted);
            }
        }
    }

    /** @return the screen coordinates {x, y} of the view's centre */
    public static int[] getViewCenter(View view) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new int[] {location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2};
    }

    /** Colors the status bar, from Lollipop on; a null window is ignored. */
    public static void setStatusBarColor(@Nullable Window window, int color) {
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
        }
    }

    /** Colors the navigation bar, from Lollipop on; a null window is ignored. */
    public static void setNavigationBarColor(@Nullable Window window, int color) {
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(color);
        }
    }
}
