package com.weather.alps.today;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.weather.alps.R;
import com.weather.alps.util.WebUrlUtils;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.device.LocaleUtil;
import com.weather.util.log.LogUtil;
import com.weather.util.log.LoggingMetaTags;

/**
 * Allow the user to retrieve more data about their current weather condition from the mobile web page.
 */
public final class CtaModuleViewHolder extends RecyclerView.ViewHolder {
    private final LinearLayout openInBrowser;
    /**
     * Null until updateContents gets a location, and reset to null when it gets null. Clicks do
     * nothing while it is null.
     */
    Uri browserUri;
    private final String pageType;
    private final String par;

    /**
     * @param itemView the module's view
     * @param pageType type of web page that the intent will point to
     * @param par value inserted into the mobile web URL
     */
    public CtaModuleViewHolder(View itemView, String pageType, String par) {
        super(itemView);
        openInBrowser = (LinearLayout) itemView.findViewById(R.id.more_cta_layout);
        Context context = openInBrowser.getContext();
        // The listener reads browserUri at click time, so later updateContents calls change the
        // link target without registering a new listener.
        openInBrowser.setOnClickListener(v -> {
            if (browserUri != null) {
                context.startActivity(WebUrlUtils.getIntent(browserUri));
            }
        });
        this.pageType = pageType;
        this.par = par;
    }

    /**
     * Set the contents of the view
     * @param currentLocation location that is currently active
     */
    public void updateContents(SavedLocation currentLocation) {
        if (currentLocation == null) {
            browserUri = null;
        } else {
            Context context = openInBrowser.getContext();
            // The base URL comes from a string resource formatted with par. No extra query
            // parameters are passed.
            browserUri = WebUrlUtils.getUri(pageType, currentLocation.getLatLong(), LocaleUtil.getLocale(), context.getString(R.string.mobile_web_url, par), null);
        }
        LogUtil.d("CtaModuleViewHolder", LoggingMetaTags.TWC_UI, "updateContents: %s", this);
    }

    @Override
    public String toString() {
        return "CtaModuleViewHolder{" +
                "openInBrowser=" + openInBrowser +
                ", visibility=" + LogUtil.getVisibilityName(openInBrowser.getVisibility()) +
                ", browserUri=" + browserUri +
                '}';
    }

}
