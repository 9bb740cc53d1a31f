/*
 * Handles link taps in a TextView like the standard link movement method, but catches the two
 * launch failures, a missing handler activity and a SecurityException, and logs them instead of
 * letting them propagate.
 */
package com.weather.alps.util.permissions;

import android.content.ActivityNotFoundException;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

public final class LinkMovementMethodCheck extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(@NonNull TextView widget, @NonNull Spannable buffer, @NonNull MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException | SecurityException e) {
            // no activity could handle the link, or it may not be started; swallow the touch
            LogUtils.e("LinkMovementMethodC", LoggingMetaTags.TWC_UI, e, "exception clicking spannable text in about screen");
            // Returning true reports the touch as consumed, so nothing else handles it.
            return true;
        }
    }
}
