/*
 * Immutable value holding one tile's image resource id and its start and end texts, built by the
 * factories and drawn by PlusThreeTileViewHolder.
 */
package com.weather.alps.front.today.plusthree;

final class PlusThreeTile {
    private final int imageId;
    private final String startText;
    private final String endText;

    PlusThreeTile(final int imageId, final String startText, final String endText) {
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
