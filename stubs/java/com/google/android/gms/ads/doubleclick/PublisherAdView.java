/*
 * Stand-in for Play Services Ads' PublisherAdView (play-services-ads is not served by any registry
 * here): an empty slot the size of its first ad size. There is no ad server, so loading does nothing.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdSize;

public final class PublisherAdView extends View {

    private String adUnitId;
    private AdSize[] adSizes;

    public PublisherAdView(final Context context) {
        super(context);
    }

    public void setAdUnitId(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSizes(final AdSize... adSizes) {
        this.adSizes = adSizes;
        requestLayout();
    }

    public AdSize[] getAdSizes() {
        return adSizes;
    }

    public void loadAd(final PublisherAdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final boolean sized = adSizes != null && adSizes.length > 0;
        final int width = sized ? adSizes[0].getWidthInPixels(getContext()) : 0;
        final int height = sized ? adSizes[0].getHeightInPixels(getContext()) : 0;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
