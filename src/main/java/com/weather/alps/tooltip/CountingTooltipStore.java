package com.weather.alps.tooltip;

/**
 * Instances implementing this store the "count" how many
 * times a tooltip has been shown to a user. How they store the counts is not specified.
 * If there were no persistence, the tip counts would be reset when
 * your app runs in a new session.
 *
 * @see StandardCountingTooltipStore a persisted implementation with prefs.
 * @see CountingTooltipStoreFactory a way to create this
 */
 public interface CountingTooltipStore {

    /** Keys labeling the stored values */
    enum Keys {
		/**
		 * StandardCountingTooltipStore keeps both values in a prefs file named when the store is
		 * created. Each file therefore holds one tooltip's count and flag.
		 */
		TOOLTIP_SHOWN_COUNT, // how many times the tip has been shown
		TOOLTIP_COMPLETED    // true if the tip has shown its max times
	}


	/**
     * increment the shown counter
     * @return the shown count after the increment
     */
    int incrementShownCount();

	/** Tip is considered "complete" if it has been viewed its max number of times */
	boolean isCompleted();

	/**
	 * Set the "completed" status.
	 * @return this passed through
     */
	boolean setCompleted(boolean completed);


	/** Remove the stored count and completed status */
	void clear();
}
