package com.weather.alps.share;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.weather.alps.R;

/**
 * Shares a text message through the apps that send text, from a notification action.
 */
public class PendingIntentShareableMessageSharer {
    private final Context context;
    private final PluralSubjectShareMessageSupport messageSupport;

    public PendingIntentShareableMessageSharer(final Context context, final PluralSubjectShareMessageSupport messageSupport) {
        this.context = context;
        this.messageSupport = messageSupport;
    }

    /**
     * @return an intent that lets the user pick the app to share the message with; the same
     * request code updates the message of an earlier intent
     */
    public PendingIntent getPendingIntent(final String message, final int requestCode) {
        final Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, messageSupport.getSubject())
                .putExtra(Intent.EXTRA_TEXT, messageSupport.getText(message));
        final Intent chooser = Intent.createChooser(share, context.getString(R.string.share_action))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, chooser, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
