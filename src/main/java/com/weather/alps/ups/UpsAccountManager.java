package com.weather.alps.ups;

import android.annotation.SuppressLint;
import android.content.Context;

import com.weather.alps.analytics.LocalyticsHandler;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.privacy.PrivacyKitManager;
import com.weather.alps.ups.dsx.UpsAccount;
import com.weather.alps.ups.dsx.UpsEndPoint;
import com.weather.alps.ups.dsx.UpsPreferences;
import com.weather.alps.ups.dsx.UpsProfile;
import com.weather.alps.ups.exception.FatalHttpResponseException;
import com.weather.alps.ups.exception.IncorrectStateException;
import com.weather.alps.ups.exception.TransientHttpResponseException;
import com.weather.alps.ups.exception.UpsUnrecoverableException;
import com.weather.dal2.net.JsonObjectMapper;
import com.weather.dal2.TwcDataServer;
import com.weather.util.CookieUtils;
import com.weather.util.config.ConfigException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.net.HttpRequest;
import com.weather.util.prefs.TwcPrefs;

import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single point of contact for all the UPS services.
 */
public final class UpsAccountManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final UpsAccountManager INSTANCE = new UpsAccountManager();
    /**
     * Static lock for the stored user id, so that parsing a response and reading the id do not
     * interleave.
     */
    private static final Object USER_ID_LOCK = new Object();
    /**
     * Static lock that serializes session repair, so that concurrent callers do not each create
     * their own session and login.
     */
    private static final Object REPAIR_LOCK = new Object();

    private final UpsLoginState upsLoginState = new UpsLoginState();

    private final LocalyticsHandler localyticsHandler = LocalyticsHandler.getInstance();

    /**
     * Various servers to connect to.
     */
    private UpsUrls upsUrls;
    /**
     * Guards upsUrls, which is read by getUpsUrls and replaced by setUpsHost.
     */
    private final Object hostLock = new Object();

    private UpsAccountManager() {
    }

    /**
     * Get the Singleton instance
     *
     * @return the instance
     */
    public static UpsAccountManager getInstance() {
        return INSTANCE;
    }

    /**
     * Get the state of the current login
     * @return the current login state
     */
    public UpsLoginState getUpsLoginState() {
        return upsLoginState;
    }

    /**
     * Package private this should only be accessed in this module, and is synchronized
     *
     * @return gets the DSX URL's, never null
     */
    UpsUrls getUpsUrls() {
        synchronized (hostLock) {
            if (upsUrls == null) {
                // Fallback host, kept when the app config cannot be read. The failure is only
                // logged, and the fallback is then cached like a configured host.
                String server = "https://dsx.example";
                try {
                    server = ConfigManagerManager.getInstance().getAppConfig().upsDsxServer;
                } catch (ConfigException e) {
                    LogUtils.e("UpsAccountManager", LoggingMetaTags.TWC_UPS, e, "getUpsUrls: failed");
                }
                // Built once and cached. Later config changes take effect only through setUpsHost.
                upsUrls = new UpsUrls(server);
            }
            return upsUrls;
        }
    }

    /**
     * Set the DSX host.
     *
     * @param dsxHost DSX host
     */
    @SuppressWarnings("unused")
    public void setUpsHost(String dsxHost) {
        synchronized (hostLock) {
            // Requests made after this call use the new host, because every request reads the URLs
            // through getUpsUrls.
            upsUrls = new UpsUrls(dsxHost);
        }
    }

    /**
     * Builds the anonymous account for this device.
     *
     * @return account information
     */
    UpsAccount getAnonAccount() {
        UpsAccount result = new UpsAccount(UpsConstants.getUpsAnonAccountId(), "", AccountProvider.PROVIDER_ANONYMOUS);
        LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, "getAnonAccount: result=%s", result);
        return result;
    }

    /**
     * Creates a new UPS session.  The cookie returned by DSX is stored in the login state so that
     * other requests can use it.  The body of the response is ignored.
     *
     * @throws UpsUnrecoverableException unexpected failure
     */
    void createNewSession() throws UpsUnrecoverableException {
        LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, "createSession");
        // The old state is cleared before the request. If the request fails, no cookie is left and
        // getLocalLoginStatus reports LOGGED_OUT.
        upsLoginState.clear();
        HttpRequest connection = null;
        try {
            connection = HttpRequest
                    .post(getUpsUrls().dsxSessionUrl)
                    .contentType(UpsConstants.TEXT_PLAIN)
                    .readTimeout(15000)
                    .connectTimeout(15000)
                    .send(TwcDataServer.getDsxApiKey());

            int responseCode = connection.code();

            // Only 200 counts as success. Any other code, including other 2xx codes, throws, and
            // the login state stays cleared.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The important thing is the cookies
                upsLoginState.setUpsCookie(connection.header("Set-Cookie"));
                LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, "createSession: created DSX session.");
            }
            else {
                LogUtils.e("UpsAccountManager", LoggingMetaTags.TWC_UPS, "createSession: failed. responseCode %s", responseCode);
                throw new FatalHttpResponseException("createSession: failed." , responseCode);
            }
        }
        catch (HttpRequest.HttpRequestException e) {
            throw new UpsUnrecoverableException(e);
        }
        finally {
            UpsUtils.safeDisconnect(connection);
        }
    }

    /**
     * Logs in the account.  The session must already exist.
     *
     * @param account Details of the account.
     *
     * @throws TransientHttpResponseException retry
     * @throws UpsUnrecoverableException unexpected failure
     */
    void loginExistingAccount(final UpsAccount account) throws TransientHttpResponseException, UpsUnrecoverableException {
        LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, "loginExistingAccount: account=%s", account);

        String existingCookie = upsLoginState.getUpsCookie();
        // Precondition: createNewSession must have stored a session cookie first.
        if (existingCookie == null) {
            throw new IncorrectStateException("loginExistingAccount: Must have a session to login", upsLoginState);
        }

        HttpRequest connection = null;
        try {
            connection = HttpRequest
                    .post(getUpsUrls().ssoUrl)
                    .header("Cookie", existingCookie)
                    .contentType("application/json")
                    .readTimeout(15000)
                    .connectTimeout(15000)
                    .send(account.toJsonString());

            int responseCode = connection.code();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The important thing is the cookie
                upsLoginState.setLoginTypeAndCookie(account.getProvider(), connection.header("Set-Cookie"));
                LogUtils.i("UpsAccountManager", LoggingMetaTags.TWC_UPS, "loginExistingAccount: Logged in user. type=%s", account.getProvider());
                // We want to determine the user id and then set it into Localytics for analytics
                String contentBody = connection.body();
                // A body that cannot be parsed is only logged by parseAndSaveUserId, so the login
                // still counts as successful.
                parseAndSaveUserId(contentBody);
                setLocalyticsCustomerId();
            }
            else {
                // Unlike handleUnexpectedResponse, this path does not clear the login state. The
                // session cookie survives a failed login, so checkLoggedInAndGetCookie can fall
                // back to createNewAccount with the same session.
                if(UpsUtils.isTransient(responseCode)) {
                    throw new TransientHttpResponseException("loginExistingAccount: failed.", responseCode);
                }
                throw new FatalHttpResponseException("loginExistingAccount: failed.", responseCode);
            }
        }
        catch (HttpRequest.HttpRequestException | JSONException e) {
            throw new UpsUnrecoverableException(e);
        }
        finally {
            UpsUtils.safeDisconnect(connection);
        }
    }

    /**
     * Sends a request to DSX to create an account.  The result of this call in LoginState will be
     * a new user account that has the details of the provided details.
     *
     * @param account Details of the account.
     *
     * @throws TransientHttpResponseException retry
     * @throws UpsUnrecoverableException unexpected failure
     */
    void createNewAccount(final UpsAccount account) throws TransientHttpResponseException, UpsUnrecoverableException {
        LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, "createNewAccount: account=%s", account);

        String existingCookie = upsLoginState.getUpsCookie();
        if (existingCookie == null) {
            throw new IncorrectStateException("createNewAccount: Must have a session to create an account", upsLoginState);
        }

        HttpRequest connection = null;
        try {
            connection = HttpRequest
                    .post(getUpsUrls().profileUrl)
                    .header("Cookie", existingCookie)
                    .contentType("application/json")
                    .readTimeout(15000)
                    .connectTimeout(15000)
                    .send(account.toJsonString());

            int responseCode = connection.code();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The important thing is the cookie
                upsLoginState.setLoginTypeAndCookie(account.getProvider(), connection.header("Set-Cookie"));
                LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS,
                        "createNewAccount: created account. url=%s, provider=%s, id=%s",
                        getUpsUrls().profileUrl, account.getProvider(), account.getId());
            }
            else {
                // Throws in every case. A non-transient code also clears the login state.
                handleUnexpectedResponse(responseCode, "createNewAccount: failed.");
            }
        }
        catch (HttpRequest.HttpRequestException | JSONException e) {
            throw new UpsUnrecoverableException(e);
        }
        finally {
            UpsUtils.safeDisconnect(connection);
        }
    }

    /**
     * If we have not already logged in, then create a UPS session and log in.
     *
     * @param headerName name of the calling operation, used in error messages
     *
     * @return The cookie
     *
     * @throws IncorrectStateException not logged in, or no cookie, after the login attempt.
     */
    String checkLoggedInAndGetCookie(String headerName) throws IncorrectStateException {
        LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, "checkLoggedInAndGetCookie");
        // The status is read inside the lock, so a caller that waited here sees the login done by
        // the previous holder and does not repeat it.
        synchronized (REPAIR_LOCK) {
            // This may clear an expired cookie, which turns the status into LOGGED_OUT and starts
            // a fresh session.
            switch (getLocalLoginStatus()) {
                case LOGGED_OUT:
                    try {
                        // create the session first that returns the DSX cookie value
                        createNewSession();

                        // The user is logged out.  Log in to the anonymous account.
                        LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, "checkLoggedInAndGetCookie: User is logged out, logging in to ANON");
                        UpsAccount account = getAnonAccount();
                        try {
                            loginExistingAccount(account);
                        }
                        catch (UpsUnrecoverableException upsUnrecoverableException) {
                            LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, upsUnrecoverableException,
                                    "checkLoggedInAndGetCookie: login failed, will try to a create new account instead");
                            // Uses the session cookie that the failed login left in place.
                            createNewAccount(account);
                        }
                    }
                    catch (TransientHttpResponseException e) {
                        LogUtils.e("UpsAccountManager", LoggingMetaTags.TWC_UPS, e, "checkLoggedInAndGetCookie: transient failure.");
                    }
                    catch (UpsUnrecoverableException e) {
                        LogUtils.e("UpsAccountManager", LoggingMetaTags.TWC_UPS, e,
                                "checkLoggedInAndGetCookie: unexpected failure, could neither login nor create a new anonymous account");
                    }
                    break;
                case LOGGED_IN_TO_ANON_ACCOUNT:
                    LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, "checkLoggedInAndGetCookie: User is already logged into ANON");
                    break;
                default:
                    break;
            }

            // Re-checked after the repair attempt, because every failure above leaves the state
            // logged out.
            if (getLocalLoginStatus() != LoginStatus.LOGGED_IN_TO_ANON_ACCOUNT) {
                throw new IncorrectStateException(String.format("checkLoggedInAndGetCookie: Bad Login Status. Must be logged in. " + "operation=%s.", headerName), upsLoginState);
            }

            String cookie = upsLoginState.getUpsCookie();
            if (cookie == null) {
                throw new IncorrectStateException(String.format("checkLoggedInAndGetCookie: Bad Cookie Value. Must be logged in. " + "operation=%s.", headerName), upsLoginState);
            }
            // All is good!
            return cookie;
        }
    }

    /**
     * A transient code keeps the cookie so that a retry can reuse the session. Any other code
     * clears the state, so the next call builds a new session. This method never returns normally.
     */
    private void handleUnexpectedResponse(final int responseCode, final String methodName) throws TransientHttpResponseException, FatalHttpResponseException {
        if (UpsUtils.isTransient(responseCode)) {
            throw new TransientHttpResponseException(methodName, responseCode);
        }
        // Any non-transient error codes mean that we should blow away the loginstate.
        upsLoginState.clear();
        throw new FatalHttpResponseException(methodName, responseCode);
    }

    /**
     * The Disposable from subscribe is not kept. The change queue push runs independently, and its
     * errors are only logged and never fail this call.
     */
    @SuppressLint("CheckResult")
    void setupEndPoint(final String currentToken, final String channelName, final boolean privacyOn)
            throws TransientHttpResponseException, UpsUnrecoverableException {

        LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, "setupEndPoint: token=%s, channelName=%s, enabled=%s",
                currentToken, channelName, privacyOn);

        String cookie = checkLoggedInAndGetCookie("setupEndPoint");   // will throw if badly formed

        // Maps the privacy flag to the endpoint status string the document expects.
        String status = privacyOn ? "enabled" : "disabled";
        UpsEndPoint.UpsEndPointDoc doc = new UpsEndPoint.UpsEndPointDoc(channelName, status, currentToken);
        // The endpoint id is the device UUID, so each device updates one fixed endpoint with a
        // PUT.
        String url = getUpsUrls().endpointsUrl + UpsConstants.getUpsEndPointId();

        HttpRequest connection = null;
        try {
            connection = HttpRequest
                    .put(url)
                    .header("Cookie", cookie)
                    .contentType("application/json")
                    .readTimeout(15000)
                    .connectTimeout(15000)
                    .send(doc.toJSON().toString());

            int responseCode = connection.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Each successful response refreshes the stored cookie, so the next request sends
                // the latest one.
                upsLoginState.setUpsCookie(connection.header("Set-Cookie"));

                // Send a change queue message once the endpoint is set up.
                PrivacyKitManager.getInstance().getPrivacyManager()
                        .flatMapCompletable(ProfileKitManager::pushToChangeQueue)
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_PRIVACY, "Change queue message sent"),
                                   error -> LogUtils.w("UpsAccountManager", LoggingMetaTags.TWC_PRIVACY, "Error sending change queue message.", error));
                LogUtils.i("UpsAccountManager", LoggingMetaTags.TWC_UPS, "setupEndPoint: setup endpoint");
            }
            else {
                handleUnexpectedResponse(responseCode, "setupEndPoint: failed.");
            }
        }
        catch (HttpRequest.HttpRequestException | JSONException e) {
            throw new UpsUnrecoverableException(e);
        }
        finally {
            UpsUtils.safeDisconnect(connection);
        }
    }

    void setupLanguage(Context app) throws UpsUnrecoverableException, TransientHttpResponseException {
        LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, "setupLanguage: context=%s", app);

        String cookie = checkLoggedInAndGetCookie("setupLanguage");   // will throw if badly formed

        // The preference value is the current locale in lower case.
        UpsPreferences preferences = new UpsPreferences(UpsUtils.getCurrentLocaleStringInLowerCase(app));

        HttpRequest connection = null;
        try {
            connection = HttpRequest
                    .put(getUpsUrls().preferencesUrl)
                    .header("Cookie", cookie)
                    .contentType("application/json")
                    .readTimeout(15000)
                    .connectTimeout(15000)
                    .send(preferences.toJSON().toString());

            int responseCode = connection.code();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                upsLoginState.setUpsCookie(connection.header("Set-Cookie"));
                LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, "setupLanguage: setup language preference");
            }
            else {
                handleUnexpectedResponse(responseCode, "setupLanguage: failed.");
            }
        }
        catch (HttpRequest.HttpRequestException | JSONException e) {
            throw new UpsUnrecoverableException(e);
        }
        finally {
            UpsUtils.safeDisconnect(connection);
        }
    }

    /**
     * Get the user's Ups profile.
     *
     * @return the current profile for this user.
     *
     * @throws UpsUnrecoverableException  unexpected failure
     * @throws TransientHttpResponseException retry error
     */
    public UpsProfile getUpsProfile() throws UpsUnrecoverableException, TransientHttpResponseException {
        // Only UpsUnrecoverableException triggers the single retry. The second attempt goes
        // through checkLoggedInAndGetCookie again, and any failure it raises reaches the caller.
        try {
            return getUpsProfileInternal();
        }
        catch (UpsUnrecoverableException e) {
            // We retry unrecoverable failures once.
            LogUtils.w("UpsAccountManager", LoggingMetaTags.TWC_UPS, "getUpsProfile: retry.  " +
                    "First attempt failed with %s:%s", e.getClass().getSimpleName(), e.getMessage());
            return getUpsProfileInternal();
        }
    }

    /**
     * Get the user's Ups profile.
     *
     * @return the current profile for this user.
     *
     * @throws UpsUnrecoverableException  unexpected failure
     * @throws TransientHttpResponseException retry error
     */
    UpsProfile getUpsProfileInternal() throws UpsUnrecoverableException, TransientHttpResponseException {
        LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, "getUpsProfile");

        String cookie = checkLoggedInAndGetCookie("getUpsProfile");   // will throw if badly formed

        HttpRequest connection = null;
        try {
            connection = HttpRequest
                    .get(getUpsUrls().profileUrl)
                    .header("Cookie", cookie)
                    .contentType(UpsConstants.TEXT_PLAIN)
                    .readTimeout(15000)
                    .connectTimeout(15000)
                    .header("Cache-Control", "no-cache");

            LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, "getUpsProfile about to send. response=%s", connection);
            int responseCode = connection.code();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String contentBody = connection.body();
                // Finally got some data!  We need to set some data related to this call.
                // In this case we set the cookie so that we can reuse the cookie on subsequent calls
                upsLoginState.setUpsCookie(connection.header("Set-Cookie"));
               // We parse the user ID because we need to store it
                parseAndSaveUserId(contentBody);
                // A JSON failure here is wrapped as UpsUnrecoverableException, unlike in
                // parseAndSaveUserId, which only logs it.
                UpsProfile upsProfile = JsonObjectMapper.fromJson(contentBody, UpsProfile.class);
                LogUtils.dLines("UpsAccountManager", LoggingMetaTags.TWC_UPS, "getUpsProfile: profile=%s", upsProfile);
                return upsProfile;
            }
            else {
                handleUnexpectedResponse(responseCode, "getUserProfile: failed.");
            }
        }
        catch (HttpRequest.HttpRequestException | JSONException e) {
            throw new UpsUnrecoverableException(e);
        }
        finally {
            UpsUtils.safeDisconnect(connection);
        }
        // Reached only if handleUnexpectedResponse returns. It always throws, but this line lets
        // every path return or throw.
        throw new UpsUnrecoverableException("Can't get here - handleUnexpectedResponse always throws.");
    }

    /**
     * Gets the login status. This method will remove the session if found to be expired
     * @return the login status
     */
    public LoginStatus getLocalLoginStatus() {
        LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, "getLocalLoginStatus");
        LoginStatus result = LoginStatus.LOGGED_OUT;

        String upsCookie = upsLoginState.getUpsCookie();
        if (upsCookie == null) {
            return result;
        }

        // Max-age of the "dsx" cookie. A value of zero or less is treated as expired.
        final long ttl = CookieUtils.getMaxAge(upsCookie, "dsx");
        if (ttl > 0) {
            AccountProvider loginType = upsLoginState.getLoginType();
            // A live cookie with no login type, as between createNewSession and a login, stays
            // LOGGED_OUT and is not cleared.
            if (loginType != null) {
                switch (loginType) {
                    case PROVIDER_ANONYMOUS:
                        result = LoginStatus.LOGGED_IN_TO_ANON_ACCOUNT;
                        break;
                    default:
                        // Only anonymous logins are supported. Storing any other provider makes
                        // every status check throw.
                        throw new IllegalStateException("getLocalLoginStatus: unexpected provider value " + loginType.toPermanentString());
                }
            }
        }
        else {
            // clean up
            upsLoginState.clear();
        }
        LogUtils.d("UpsAccountManager", LoggingMetaTags.TWC_UPS, "getLocalLoginStatus: result=%s", result);
        return result;
    }

    /**
     * Passes the stored user id to Localytics.
     */
    private void setLocalyticsCustomerId() {
        final String userId = getUserId();
        // With no stored id, nothing is sent to Localytics.
        if (userId != null) {
            localyticsHandler.setCustomerId(userId);
            localyticsHandler.requestUpload();
        }
    }

    /**
     * Parses and stores the user id from a login or profile response
     *
     * @param response the response body
     */
    void parseAndSaveUserId(final String response) {
        if (response == null) {
            LogUtils.e("UpsAccountManager", LoggingMetaTags.TWC_UPS, "parseAndSaveUserId: response is null");
            return;
        }
        synchronized (USER_ID_LOCK) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Throws if the "userId" key is missing. That failure is logged and the previously
                // stored id is kept.
                final String userId = jsonObject.getString("userId");
                setUserId(userId);
            }
            catch (JSONException e) {
                LogUtils.e("UpsAccountManager", LoggingMetaTags.TWC_UPS, "parseAndSaveUserId: Unable to parse response: %s ", e.getMessage());
            }
        }
    }

    /**
     * Get the UPS user id.
     *
     * @return null if none
     */
    public String getUserId() {
        String result;
        synchronized (USER_ID_LOCK) {
            result = TwcPrefs.getInstance().getString(TwcPrefs.Keys.UPS_USER_ID, null);
            LogUtils.v("UpsAccountManager", LoggingMetaTags.TWC_UPS, "getUserId: result=\"%s\"", result);
        }
        return result;
    }

    /**
     * Store the user id.
     *
     * @param userId the user id.
     */
    public void setUserId(final String userId) {
        // Writes without taking USER_ID_LOCK. Only parseAndSaveUserId holds the lock around this
        // call.
        LogUtils.v("UpsAccountManager", LoggingMetaTags.TWC_UPS, "parseAndSaveUserId: userId=\"%s\"", userId);
        TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.UPS_USER_ID, userId).apply();
    }

    enum LoginStatus {
        LOGGED_IN_TO_ANON_ACCOUNT(2),
        LOGGED_OUT(3);

        private final int value;

        LoginStatus(final int value) {
            this.value = value;
        }
    }
}
