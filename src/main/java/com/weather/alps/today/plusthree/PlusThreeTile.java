/*
 * Immutable value holding one tile's drawable resource and its start and end text, built by
 * PlusThreeTileFactory and rendered by PlusThreeTileViewHolder.
 */
package com.weather.alps.today.plusthree;

import android.support.annotation.DrawableRes;

final class PlusThreeTile {
    @DrawableRes
    private final int imageId;

    /**
     * Label on the start side; the end text carries the detail, such as an hour or a temperature.
     */
    private final String startText;

    private final String endText;

    PlusThreeTile(@DrawableRes final int imageId, final String startText, final String endText) {
        this.imageId = imageId;
        this.startText = startText;
        this.endText = endText;
    }

    int getImageId() {
        return imageId;
    }

    String getStartText() {
        return startText;
    }

    String getEndText() {
        return endText;
    }
}
