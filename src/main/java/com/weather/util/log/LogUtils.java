package com.weather.util.log;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.weather.util.app.AbstractTwcApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging by meta tag. A line is formatted only when it will be written: when its level is loggable for
 * one of its meta tags (see {@link #isLoggable}). The format is a {@link String#format} pattern; with no
 * arguments it is written as it is.
 */
public final class LogUtils {
    /** Android refuses longer tags. */
    private static final int MAX_TAG_LENGTH = 23;
    /** The file that {@link #logToFile} appends to, in the app's files directory. */
    static final String LOG_FILE_NAME = "twc_log.txt";
    /** Past this size the log file starts over. */
    private static final long MAX_LOG_FILE_BYTES = 512 * 1024;

    private LogUtils() {
    }

    /**
     * @return true when level is loggable for any tag of metaTags. Android's default is INFO and above;
     * a tag's level is raised or lowered with {@code setprop log.tag.<TAG> <LEVEL>}.
     */
    public static boolean isLoggable(Iterable<String> metaTags, int level) {
        for (String metaTag : metaTags) {
            if (Log.isLoggable(metaTag, level)) {
                return true;
            }
        }
        return false;
    }

    public static void v(String tag, Iterable<String> metaTags, String format, Object... args) {
        log(Log.VERBOSE, tag, metaTags, null, format, args);
    }

    public static void v(String tag, Iterable<String> metaTags, Throwable t, String format, Object... args) {
        log(Log.VERBOSE, tag, metaTags, t, format, args);
    }

    public static void d(String tag, Iterable<String> metaTags, String format, Object... args) {
        log(Log.DEBUG, tag, metaTags, null, format, args);
    }

    public static void d(String tag, Iterable<String> metaTags, Throwable t, String format, Object... args) {
        log(Log.DEBUG, tag, metaTags, t, format, args);
    }

    public static void i(String tag, Iterable<String> metaTags, String format, Object... args) {
        log(Log.INFO, tag, metaTags, null, format, args);
    }

    public static void i(String tag, Iterable<String> metaTags, Throwable t, String format, Object... args) {
        log(Log.INFO, tag, metaTags, t, format, args);
    }

    public static void w(String tag, Iterable<String> metaTags, String format, Object... args) {
        log(Log.WARN, tag, metaTags, null, format, args);
    }

    public static void w(String tag, Iterable<String> metaTags, Throwable t, String format, Object... args) {
        log(Log.WARN, tag, metaTags, t, format, args);
    }

    public static void e(String tag, Iterable<String> metaTags, String format, Object... args) {
        log(Log.ERROR, tag, metaTags, null, format, args);
    }

    public static void e(String tag, Iterable<String> metaTags, Throwable t, String format, Object... args) {
        log(Log.ERROR, tag, metaTags, t, format, args);
    }

    /**
     * A debug line that is always written, whatever the level of its meta tags.
     */
    public static void dh(String tag, Iterable<String> metaTags, String format, Object... args) {
        Log.println(Log.DEBUG, tag, format(format, args));
    }

    /**
     * Debug, one log line per line of the message, so a long multi-line text is not cut by logcat.
     */
    public static void dLines(String tag, Iterable<String> metaTags, String format, Object... args) {
        if (isLoggable(metaTags, Log.DEBUG)) {
            for (String line : format(format, args).split("\n")) {
                Log.println(Log.DEBUG, tag, line);
            }
        }
    }

    /**
     * Logs like the level's method, and also appends the line to the app's log file, whatever the level
     * of the meta tags: for the events worth keeping (jobs, broadcasts).
     */
    public static void logToFile(int level, String tag, Iterable<String> metaTags, String format, Object... args) {
        logToFile(level, tag, metaTags, null, format, args);
    }

    public static void logToFile(int level, String tag, Iterable<String> metaTags, @Nullable Throwable t, String format, Object... args) {
        final String message = withThrowable(format(format, args), t);
        if (isLoggable(metaTags, level)) {
            Log.println(level, tag, message);
        }
        appendToFile(level, tag, message);
    }

    /**
     * @return the class's simple name, cut to the length Android allows for a tag
     */
    public static String getTag(Class<?> clazz) {
        final String name = clazz.getSimpleName();
        return name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }

    /** @return the intent and its extras */
    public static String intentToString(@Nullable Intent intent) {
        return intent == null ? "null" : intent + " extras=" + extrasToString(intent);
    }

    /** @return the intent's extras as {key=value, ...} */
    public static String extrasToString(@Nullable Intent intent) {
        return intent == null ? "null" : bundleToString(intent.getExtras());
    }

    /** @return the bundle's entries as {key=value, ...} */
    public static String bundleToString(@Nullable Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }

    /** @return the name of a View visibility constant */
    public static String getVisibilityName(int visibility) {
        switch (visibility) {
            case View.VISIBLE:
                return "VISIBLE";
            case View.INVISIBLE:
                return "INVISIBLE";
            case View.GONE:
                return "GONE";
            default:
                return "UNKNOWN(" + visibility + ')';
        }
    }

    private static void log(int level, String tag, Iterable<String> metaTags, @Nullable Throwable t, String format, Object... args) {
        if (isLoggable(metaTags, level)) {
            Log.println(level, tag, withThrowable(format(format, args), t));
        }
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(Locale.US, format, args);
    }

    private static String withThrowable(String message, @Nullable Throwable t) {
        return t == null ? message : message + '\n' + Log.getStackTraceString(t);
    }

    private static synchronized void appendToFile(int level, String tag, String message) {
        final Context context = AbstractTwcApplication.getAppContext();
        if (context == null) {
            return;
        }
        final File file = new File(context.getFilesDir(), LOG_FILE_NAME);
        final boolean append = file.length() < MAX_LOG_FILE_BYTES;
        try (Writer writer = new FileWriter(file, append)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + ' ' + "VDIWEA".charAt(Math.max(0, Math.min(5, level - Log.VERBOSE))) + '/' + tag + ": " + message + '\n');
        } catch (IOException e) {
            Log.w("LogUtils", "appendToFile: failed", e);
        }
    }
}
