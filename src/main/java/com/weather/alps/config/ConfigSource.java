package com.weather.alps.config;

import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.weather.alps.R;
import com.weather.util.enums.EnumConverter;
import com.weather.util.enums.ReverseEnumMap;

/**
 * Where the app reads its config from, chosen in test mode (TwcPrefs TEST_MODE_CONFIG_SOURCE, stored
 * as the permanent string).
 */
public enum ConfigSource implements EnumConverter<ConfigSource> {
    PROD("prod", "Production", R.string.config_url_prod),
    QA("qa", "QA", R.string.config_url_qa),
    /** The bundled file only. */
    DEFAULT("default", "Default (bundled file)", 0);

    /** The handle for the lookup: {@code ConfigSource.STATIC.fromPermanentString(s)}. */
    public static final ConfigSource STATIC = PROD;
    private static final ReverseEnumMap<ConfigSource> MAP = new ReverseEnumMap<>(ConfigSource.class);

    private final String permanentString;
    private final String displayName;
    @StringRes
    private final int urlId;

    ConfigSource(final String permanentString, final String displayName, @StringRes final int urlId) {
        this.permanentString = permanentString;
        this.displayName = displayName;
        this.urlId = urlId;
    }

    @Override
    public String toPermanentString() {
        return permanentString;
    }

    /**
     * @return the source stored as permanentString, or null for an unknown string
     */
    @Nullable
    public ConfigSource fromPermanentString(@Nullable final String permanentString) {
        return MAP.get(permanentString);
    }

    /**
     * @return the URL of this source's config, on the test-mode server (ConfigPrefs CONFIG_SERVER)
     * when one is set; null for DEFAULT, which has none
     */
    @Nullable
    public String getUrlString(final Resources resources) {
        if (urlId == 0) {
            return null;
        }
        final String url = resources.getString(urlId);
        final String server = ConfigPrefs.getInstance().getString(ConfigPrefs.Keys.CONFIG_SERVER, null);
        return server == null ? url : server + Uri.parse(url).getPath();
    }

    @Override
    public String toString() {
        return displayName;
    }
}
