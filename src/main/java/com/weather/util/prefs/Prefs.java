package com.weather.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.weather.util.app.AbstractTwcApplication;

/**
 * A SharedPreferences file whose keys are the constants of an enum, so each file's keys are listed in
 * one place. The file is reached through the application context.
 *
 * @param <K> the enum of the file's keys; a key is stored under its name
 */
public class Prefs<K extends Enum<K>> {
    private final String fileName;

    public Prefs(String fileName) {
        this.fileName = fileName;
    }

    private SharedPreferences getPreferences() {
        // Android keeps one SharedPreferences per file name, so this is the same object each time.
        return AbstractTwcApplication.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public String getString(K key, @Nullable String defaultValue) {
        return getPreferences().getString(key.name(), defaultValue);
    }

    public boolean getBoolean(K key, boolean defaultValue) {
        return getPreferences().getBoolean(key.name(), defaultValue);
    }

    public int getInt(K key, int defaultValue) {
        return getPreferences().getInt(key.name(), defaultValue);
    }

    public long getLong(K key, long defaultValue) {
        return getPreferences().getLong(key.name(), defaultValue);
    }

    /**
     * @return an editor; its changes are stored by {@link Editor#apply()}
     */
    public Editor edit() {
        return new Editor(getPreferences().edit());
    }

    @Override
    public String toString() {
        return "Prefs{" + fileName + '=' + getPreferences().getAll() + '}';
    }

    /**
     * Changes to the file, stored together by {@link #apply()}.
     */
    public final class Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        /** A null value removes the key. */
        public Editor putString(K key, @Nullable String value) {
            editor.putString(key.name(), value);
            return this;
        }

        public Editor putBoolean(K key, boolean value) {
            editor.putBoolean(key.name(), value);
            return this;
        }

        public Editor putInt(K key, int value) {
            editor.putInt(key.name(), value);
            return this;
        }

        public Editor putLong(K key, long value) {
            editor.putLong(key.name(), value);
            return this;
        }

        public Editor remove(K key) {
            editor.remove(key.name());
            return this;
        }

        /** Stores the changes in memory at once, and on disk in the background. */
        public void apply() {
            editor.apply();
        }
    }
}
