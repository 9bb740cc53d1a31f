/*
 * Shows a single "open in browser" link for a location. updateContents builds a web URI from the
 * stored page type, the location's lat/long, the default locale and the par string formatted into
 * the app_par resource. The click listener set up in the constructor opens whichever URI is
 * current at the time of the tap. A null location clears the URI, which makes taps do nothing; the
 * link itself is not hidden.
 */
package com.weather.alps.front.today;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.weather.alps.R;
import com.weather.alps.util.WebUrlUtils;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Locale;

public final class CtaModuleViewHolder extends RecyclerView.ViewHolder {
    private final String pageType;
    private final String par;
    private final LinearLayout openInBrowser;
    Uri browserUri;
    public CtaModuleViewHolder(final View view, final String pageType, final String par) {
        super(view);
        this.openInBrowser =  (LinearLayout) view.findViewById(R.id.open_in_browser);
        final Context context = openInBrowser.getContext();
        // The listener reads browserUri when the tap happens, so later updateContents calls change
        // its target without registering it again. A tap before the first update does nothing.
        this.openInBrowser.setOnClickListener(v -> {
            if (browserUri != null) {
                context.startActivity(WebUrlUtils.getIntent(browserUri));
            }
        });
        this.pageType = pageType;
        this.par = par;
    }

    public void updateContents(final SavedLocation location) {
        if(location == null) {
            browserUri = null;
        } else {
            final Context context = openInBrowser.getContext();
            // The same pageType and par from the constructor are reused on every rebind; only the
            // location and the locale can change the URI.
            browserUri = WebUrlUtils.getUri(pageType, location.getLatLong(), Locale.getDefault(), context.getString(R.string.app_par, par), null);
        }
        LogUtils.d("CtaModuleViewHolder", LoggingMetaTags.TWC_UI, "updateContents: %s", this);
    }

    @Override
    public String toString() {
        return "CtaModuleViewHolder{" +
            "openInBrowser=" + openInBrowser +
            ", visibility=" + LogUtils.getVisibilityName(openInBrowser.getVisibility()) +
            ", browserUri=" + browserUri +
            '}';
    }

}
