package com.weather.alps.ui;

/**
 * A list row that says how {@link InsetItemDecoration} insets it.
 */
public interface InsettableHolder {

    /**
     * Which rows get the padding above and below them.
     */
    enum TopBottomInsetBehavior {
        /** Every row gets the padding above it, and the last row also below it. */
        ALWAYS,
        /** Every row but the first gets the padding above it. */
        TOP_ALL_BUT_FIRST,
        /** Only the first row gets the padding above it, and only the last row below it. */
        TOP_FIRST_BOTTOM_LAST
    }

    TopBottomInsetBehavior shouldInsetTopBottom();

    /**
     * @return true if the row is inset by the margin on its sides
     */
    boolean shouldInsetSides();
}
