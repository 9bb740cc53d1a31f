package com.weather.alps.ups;

import android.content.Context;
import android.support.annotation.NonNull;

import com.weather.alps.config.ConfigManagerManager;
import com.weather.android.profilekit.aws.services.AwsConfig;
import com.weather.android.profilekit.logging.Logger;
import com.weather.android.profilekit.ups.ProfileProvider;
import com.weather.android.profilekit.ups.Ups;
import com.weather.privacy.PrivacyManager;
import com.weather.util.config.ConfigException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * Sets up the profile kit ({@link Ups}) on the app's UPS account: the kit makes its consent and
 * profile calls with the session that {@link UpsAccountManager} logs in to.
 */
public final class ProfileKitManager {
    private static final Object LOCK = new Object();
    /**
     * Set up once, on the first successful call of {@link #getProfileKitUps(Context)}.
     */
    private static Ups ups;

    private ProfileKitManager() {
    }

    /**
     * @return the profile kit, set up on the first call with the app config's DSX server; its change
     * queue is that server's "queue/profile-change"
     * @throws ConfigException the app config is not available
     */
    @NonNull
    public static Ups getProfileKitUps(final Context context) throws ConfigException {
        synchronized (LOCK) {
            if (ups == null) {
                final String server = ConfigManagerManager.getInstance().getAppConfig().upsDsxServer;
                ups = Ups.init(context, server, new AwsConfig(server + "/queue/profile-change"), new AccountProfileProvider(), new UpsLogger());
            }
            return ups;
        }
    }

    /**
     * Sends the consents to the change queue if they changed since the last message.
     *
     * @param privacyManager gives the country the consents were given in
     */
    public static Completable pushToChangeQueue(final PrivacyManager privacyManager) {
        // Ups.getInstance throws until the kit is set up; inside flatMapCompletable that becomes the
        // Completable's error.
        return privacyManager.getCountry()
                .flatMapCompletable(country -> Ups.getInstance().getChangeQueue().checkAndSendUpdateMessage(country));
    }

    /**
     * The app's anonymous UPS account, as the kit sees it.
     */
    private static final class AccountProfileProvider implements ProfileProvider {
        @NonNull
        @Override
        public String getUuid() {
            return UpsConstants.getUpsEndPointId();
        }

        @Override
        public String getUpsCookie() {
            return UpsAccountManager.getInstance().getUpsLoginState().getUpsCookie();
        }

        @NonNull
        @Override
        public Single<Boolean> isProfileReady() {
            return Single.fromCallable(() -> UpsAccountManager.getInstance().getLocalLoginStatus() == UpsAccountManager.LoginStatus.LOGGED_IN_TO_ANON_ACCOUNT);
        }
    }

    /**
     * The kit's log, in the app's UPS log.
     */
    private static final class UpsLogger implements Logger {
        @Override
        public void d(@NonNull final String tag, @NonNull final String message) {
            LogUtils.d(tag, LoggingMetaTags.TWC_UPS, "%s", message);
        }

        @Override
        public void i(@NonNull final String tag, @NonNull final String message) {
            LogUtils.i(tag, LoggingMetaTags.TWC_UPS, "%s", message);
        }

        @Override
        public void w(@NonNull final String tag, @NonNull final String message) {
            LogUtils.w(tag, LoggingMetaTags.TWC_UPS, "%s", message);
        }

        @Override
        public void e(@NonNull final String tag, @NonNull final String message, final Throwable t) {
            LogUtils.e(tag, LoggingMetaTags.TWC_UPS, t, "%s", message);
        }
    }
}
