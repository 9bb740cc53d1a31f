/*
 * Receives tooltip show, hide, close and failure events from TooltipCallback.
 */
package com.weather.alps.tooltip;

public interface TooltipTracker {
	void onTooltipClose();
	void onTooltipFailed();
	void onTooltipShown();
	void onTooltipHidden();
}
