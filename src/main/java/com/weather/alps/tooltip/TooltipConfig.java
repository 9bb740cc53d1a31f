/*
 * Reports whether tooltips are on by reading the app config on every call. A config that cannot be
 * read counts as tooltips off.
 */
package com.weather.alps.tooltip;

import com.weather.alps.config.ConfigManagerManager;
import com.weather.util.config.ConfigException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

public final class TooltipConfig {

	public boolean isEnabled() {
		boolean enabled;
		try {
			enabled = ConfigManagerManager.getInstance().getAppConfig().tooltipsEnabled;
		} catch (ConfigException e) {
			LogUtils.d("TooltipConfig", LoggingMetaTags.TWC_TOOLTIPS, "isEnabled: can't read config.  Tooltips disabled.");
			enabled = false;
		}
		return enabled;
	}
}
