/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which no registry here
 * serves. Values are the defaults read from the XML resource the app passes to setDefaults (a
 * <defaultsMap> of <entry><key/><value/></entry>). There is no config server: a fetch completes at
 * once with nothing new, so activation never changes a value. The Task it returns is the served
 * play-services-tasks one. Only the members the app calls.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class FirebaseRemoteConfig {

    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;

    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private long fetchTimeMillis = -1;
    private int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized void setConfigSettings(final FirebaseRemoteConfigSettings configSettings) {
        settings = configSettings;
    }

    /**
     * Replaces the values with the entries of the XML resource. The app's context is the running
     * application, as the library finds it without being given one. A malformed file keeps the
     * entries read before the fault.
     */
    public synchronized void setDefaults(final int xmlResId) {
        values.clear();
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(xmlResId)) {
            String key = null;
            String value = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (type == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (type == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null) {
                        values.put(key, value);
                    }
                    key = null;
                    value = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.w(TAG, "setDefaults: cannot read resource " + xmlResId, e);
        }
    }

    /** Nothing is ever fetched, so there is nothing to activate. */
    public synchronized boolean activateFetched() {
        return false;
    }

    /** The value of the key, or "" when it has none. */
    public synchronized String getString(final String key) {
        final String value = values.get(key);
        return value == null ? "" : value;
    }

    /** True when the key's value is "true" (ignoring case); false otherwise or when it has none. */
    public synchronized boolean getBoolean(final String key) {
        return Boolean.parseBoolean(values.get(key));
    }

    /** The keys that start with the prefix, sorted. */
    public synchronized Set<String> getKeysByPrefix(final String prefix) {
        final Set<String> keys = new TreeSet<>();
        for (final String key : values.keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings, fetchTimeMillis, lastFetchStatus);
    }

    /**
     * Completes at once and successfully: with no server there is nothing newer than the values in
     * hand, whatever the cache expiration.
     */
    public synchronized Task<Void> fetch(final long cacheExpirationSeconds) {
        fetchTimeMillis = System.currentTimeMillis();
        lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
        return Tasks.forResult(null);
    }
}
