/*
 * Defines the meta tags that LogUtils methods take, each an immutable set of logcat tag names
 * checked with Log.isLoggable. A line is written when any name in its set is loggable at the
 * line's level, so each DAL sub-tag set also carries TWC_DAL: enabling TWC_DAL turns on all DAL
 * groups at once, while a sub-tag such as TWC_DAL_NET enables only its own lines.
 */
package com.weather.util.log;

import com.google.common.collect.ImmutableSet;

/**
 * The meta tags that group log lines by feature. Each one is an Iterable of tag names, and a line is
 * loggable when any of its names is (see {@link LogUtils#isLoggable}), so logging of one feature can be
 * turned on with, for example, {@code adb shell setprop log.tag.TWC_UI VERBOSE}.
 */
public final class LoggingMetaTags {
    /**
     * Each set is a Guava ImmutableSet, so callers cannot remove names through the Iterable.
     */
    public static final Iterable<String> TWC_AD = ImmutableSet.of("TWC_AD");
    public static final Iterable<String> TWC_ALERTS = ImmutableSet.of("TWC_ALERTS");
    public static final Iterable<String> TWC_BROADCASTS = ImmutableSet.of("TWC_BROADCASTS");
    public static final Iterable<String> TWC_CONFIG = ImmutableSet.of("TWC_CONFIG");
    /**
     * The plain DAL set, for lines in no narrower DAL group; enabling TWC_DAL_NET alone does not
     * turn these on.
     */
    public static final Iterable<String> TWC_DAL = ImmutableSet.of("TWC_DAL");
    /**
     * Loggable when either TWC_DAL or TWC_DAL_CACHE is enabled; the three DAL sets below follow
     * the same pattern.
     */
    public static final Iterable<String> TWC_DAL_CACHE = ImmutableSet.of("TWC_DAL", "TWC_DAL_CACHE");
    public static final Iterable<String> TWC_DAL_LBS = ImmutableSet.of("TWC_DAL", "TWC_DAL_LBS");
    public static final Iterable<String> TWC_DAL_NET = ImmutableSet.of("TWC_DAL", "TWC_DAL_NET");
    public static final Iterable<String> TWC_DAL_WXD = ImmutableSet.of("TWC_DAL", "TWC_DAL_WXD");
    public static final Iterable<String> TWC_FIREBASE_ANALYTICS = ImmutableSet.of("TWC_FIREBASE_ANALYTICS");
    public static final Iterable<String> TWC_GENERAL = ImmutableSet.of("TWC_GENERAL");
    public static final Iterable<String> TWC_GRADIENT = ImmutableSet.of("TWC_GRADIENT");
    public static final Iterable<String> TWC_JOB_SERVICE = ImmutableSet.of("TWC_JOB_SERVICE");
    public static final Iterable<String> TWC_LOCALYTICS = ImmutableSet.of("TWC_LOCALYTICS");
    public static final Iterable<String> TWC_MAP = ImmutableSet.of("TWC_MAP");
    public static final Iterable<String> TWC_MESH = ImmutableSet.of("TWC_MESH");
    public static final Iterable<String> TWC_MIGRATION = ImmutableSet.of("TWC_MIGRATION");
    public static final Iterable<String> TWC_ONBOARDING = ImmutableSet.of("TWC_ONBOARDING");
    public static final Iterable<String> TWC_ONGOING_TEMP = ImmutableSet.of("TWC_ONGOING_TEMP");
    public static final Iterable<String> TWC_PLOT = ImmutableSet.of("TWC_PLOT");
    public static final Iterable<String> TWC_PRIVACY = ImmutableSet.of("TWC_PRIVACY");
    public static final Iterable<String> TWC_TOOLTIPS = ImmutableSet.of("TWC_TOOLTIPS");
    public static final Iterable<String> TWC_UI = ImmutableSet.of("TWC_UI");
    public static final Iterable<String> TWC_UPS = ImmutableSet.of("TWC_UPS");
    public static final Iterable<String> TWC_WIDGET = ImmutableSet.of("TWC_WIDGET");
    public static final Iterable<String> TWC_WXD = ImmutableSet.of("TWC_WXD");

    /**
     * Private, so the class cannot be instantiated from outside; it only holds constants.
     */
    private LoggingMetaTags() {
    }
}
