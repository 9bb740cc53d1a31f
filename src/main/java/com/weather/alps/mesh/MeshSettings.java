/*
 * Stores the user's mesh on/off choice in TwcPrefs and enqueues matching startup or shutdown work;
 * reading falls back to the AppConfig default when nothing is stored.
 */
package com.weather.alps.mesh;

import android.content.Context;

import com.weather.alps.config.AppConfig;
import com.weather.util.prefs.TwcPrefs;

/**
 * Handles enabling/disabling Mesh.
 */
public final class MeshSettings {

    private final Context context;

    public MeshSettings(final Context context) {
        // Keeps the application context, so this object does not hold on to a caller's activity.
        this.context = context.getApplicationContext();
    }

    public void setEnabled(final boolean shouldEnable){
        TwcPrefs.getInstance().edit().putBoolean(TwcPrefs.Keys.MESH_ENABLED, shouldEnable).apply();
        MeshControlJobIntentService.enqueueWork(context,
                shouldEnable? MeshControlJobIntentService.getStartupIntent(context)
                : MeshControlJobIntentService.getShutdownIntent(context));
    }

    public boolean isEnabled() {
        return TwcPrefs.getInstance().getBoolean(TwcPrefs.Keys.MESH_ENABLED, AppConfig.isDefaultMeshSetting());
    }
}
