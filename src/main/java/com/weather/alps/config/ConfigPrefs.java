package com.weather.alps.config;

import android.support.annotation.NonNull;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.primitives.Ints;
import com.weather.util.prefs.Prefs;

import java.util.List;
import java.util.Random;

/**
 * The config's own preferences: test-mode overrides and this install's cutoff percents.
 */
public final class ConfigPrefs {
    /** How many cutoff slots a config group condition can name (cutoff1 to cutoff10). */
    private static final int PERCENT_SLOTS = 10;
    private static final Prefs<Keys> INSTANCE = new Prefs<>("CONFIG_PREFS");

    public enum Keys {
        /** Test mode: replaces the config's ad unit prefix. */
        AD_UNIT_OVERRIDE,
        /** Test mode: the ad slot name for test ads is used. */
        AD_TEST_MODE,
        /** Test mode: a {@link MeshMode} value that wins over the config's. */
        MESH_FORCE_MODE,
        /** Test mode: a {@link MeshPower} value that wins over the config's. */
        MESH_FORCE_POWER,
        /** This install's percents, comma separated (see {@link #getPercents()}). */
        INSTANCE_PERCENTS,
        /**
         * Test mode: scheme, host and port that replace those of the config source's URL and of
         * the static map's, for example http://127.0.0.1:8080 for a local server.
         */
        CONFIG_SERVER
    }

    private ConfigPrefs() {
    }

    @NonNull
    public static Prefs<Keys> getInstance() {
        return INSTANCE;
    }

    /**
     * @return this install's percents, one per cutoff slot, each from 1 to 100; drawn once and kept,
     * so an install stays in the same percent groups of the config
     */
    @NonNull
    public static synchronized int[] getPercents() {
        final String stored = INSTANCE.getString(Keys.INSTANCE_PERCENTS, null);
        final int[] percents = new int[PERCENT_SLOTS];
        if (stored != null) {
            final List<String> values = Splitter.on(',').splitToList(stored);
            for (int i = 0; i < PERCENT_SLOTS; i++) {
                percents[i] = Integer.parseInt(values.get(i));
            }
            return percents;
        }
        final Random random = new Random();
        for (int i = 0; i < PERCENT_SLOTS; i++) {
            percents[i] = random.nextInt(100) + 1;
        }
        INSTANCE.edit().putString(Keys.INSTANCE_PERCENTS, Joiner.on(',').join(Ints.asList(percents))).apply();
        return percents;
    }
}
