/*
 * Moves a tooltip view by an offset without letting a NullPointerException from the view escape.
 */
package com.weather.alps.tooltip;

import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import it.sephiroth.android.library.tooltip.Tooltip;

public final class TooltipUtils {
	public static void safeOffsetBy(Tooltip.TooltipView tipView, int xOffset, int yOffset) {
		LogUtils.d("TooltipUtils", LoggingMetaTags.TWC_TOOLTIPS, "safeOffsetBy: xOffset=%s, yOffset=%s, tipView=%s", xOffset, yOffset, tipView);
		// When both offsets are zero the call is skipped. On failure the tip stays where it was
		// and a warning is logged.
		if (xOffset != 0 || yOffset != 0) {
			try {
				tipView.offsetBy(xOffset, yOffset);
			}
			catch (NullPointerException e) {
				LogUtils.w("TooltipUtils", LoggingMetaTags.TWC_TOOLTIPS, "unable to apply offset, tip view unchanged");
			}
		}
	}
}
