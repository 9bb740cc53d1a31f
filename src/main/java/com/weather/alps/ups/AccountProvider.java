package com.weather.alps.ups;

import android.support.annotation.Nullable;

import com.weather.util.enums.EnumConverter;
import com.weather.util.enums.ReverseEnumMap;

/**
 * The kinds of UPS account a user can log in to. Only anonymous accounts are supported.
 */
public enum AccountProvider implements EnumConverter<AccountProvider> {
    PROVIDER_ANONYMOUS("anonymous");

    /**
     * Finds a provider from its permanent string.
     */
    public static final Lookup STATIC = new Lookup();

    /**
     * The value sent to UPS and kept in the login state prefs.
     */
    private final String permanentString;

    AccountProvider(final String permanentString) {
        this.permanentString = permanentString;
    }

    @Override
    public String toPermanentString() {
        return permanentString;
    }

    public static final class Lookup {
        private final ReverseEnumMap<AccountProvider> map = new ReverseEnumMap<>(AccountProvider.class);

        private Lookup() {
        }

        /**
         * @return the provider, or null for "" (not logged in) and unknown values
         */
        @Nullable
        public AccountProvider fromPermanentString(@Nullable final String permanentString) {
            return map.get(permanentString);
        }
    }
}
