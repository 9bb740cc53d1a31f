/*
 * A JobIntentService that works through queued intents one at a time to start, stop, re-power or
 * send messages through a single shared mesh. Static builders create intents whose extras choose
 * the action, and enqueueWork submits them all under one job id. onHandleWork tries the handlers
 * in a fixed order: the shutdown extra, then the disabled setting, then empty extras as startup,
 * then the power extra, and otherwise a message. The mesh, listener and logger are static, so they
 * outlive one service instance; startup builds them only while mesh is null, and shutdown clears
 * them.
 */
package com.weather.alps.mesh;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.ibm.research.jugaadmesh.api.JugaadLogger;
import com.ibm.research.jugaadmesh.api.JugaadMesh;
import com.ibm.research.jugaadmesh.api.JugaadMessageListener;
import com.weather.alps.config.MeshPower;
import com.weather.alps.notifications.NotificationId;
import com.weather.alps.push.NotificationDismissReceiver;
import com.weather.alps.testmode.TestModeUtils;
import com.weather.util.job.JisEnqueueProvider;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.concurrent.TimeUnit;

/**
 * Handles startup and shutdown events (whether from config changes, UI or power events)
 * Handles messages that need to be propagated (which also start up Mesh if it was shutdown)
 */
public class MeshControlJobIntentService extends JobIntentService {
    private static final String TAG = "MeshControlJIS";
    private static final int JOB_ID = 2773800;
    private static final String MESH_NOTIFICATION_KEY = "com.weather.alps.mesh.FROM_ONGOING_MESH";

    /**
     * Null means the mesh is not running; startup, shutdown, handlePower and handleMessage all
     * read this shared field.
     */
    private static JugaadMesh mesh;
    private static JugaadMessageListener listener;
    private static JugaadLogger logger;

    /**
     * Method reference with the enqueueWork signature, so callers can submit work here through the
     * JisEnqueueProvider type.
     */
    public static final JisEnqueueProvider ENQUEUE_PROVIDER = MeshControlJobIntentService::enqueueWork;

    /* Intent builder functions */
    public static Intent getStartupIntent(Context context) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "getStartupIntent");
        // Carries no extras, so onHandleWork reaches handleStartup, unless the mesh is disabled in
        // settings.
        return new Intent(context, MeshControlJobIntentService.class);
    }

    /**
     * An empty bundle behaves like getStartupIntent; a non-empty one goes to power or message
     * handling.
     */
    public static Intent getStartupIntentWithBundle(@NonNull final Context context, @NonNull final Bundle bundle) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "getStartupIntentWithBundle: bundle=%s", bundle);
        final Intent intent = new Intent(context, MeshControlJobIntentService.class);
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent getShutdownIntent(Context context) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "getShutdownIntent");
        final Intent intent = new Intent(context, MeshControlJobIntentService.class);
        // Checked first in onHandleWork, before the enabled setting and every other extra.
        intent.putExtra("shutdown", true);
        return intent;
    }

    public static Intent getChangePowerIntent(Context context, MeshPower power) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "getPowerIntent MP:power=%s", power);
        final Intent intent = new Intent(context, MeshControlJobIntentService.class);
        // handlePower reads -1 as no power extra, so only other values get applied.
        intent.putExtra("power", power.getValue());
        return intent;
    }

    public static PendingIntent getOnDismissedIntent(Context context, int requestCode){
        final Intent onDismissedIntent = new Intent(context, NotificationDismissReceiver.class);
        onDismissedIntent.putExtra(MESH_NOTIFICATION_KEY, requestCode);
        // The requestCode is both the extra value and the PendingIntent request code, so different
        // codes give separate PendingIntents.
        return PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, onDismissedIntent, 0);
    }

    public static void enqueueWork(@NonNull Context context, @NonNull Intent work) {
        // Every request shares JOB_ID, so they all queue on one job.
        enqueueWork(context, MeshControlJobIntentService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "onCreate");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null intent or a null extras bundle both become Bundle.EMPTY, so the handlers never
        // see null and both cases count as startup.
        Bundle bundle = intent == null? Bundle.EMPTY : intent.getExtras();
        if (bundle == null) {
            bundle = Bundle.EMPTY;
        }
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "onHandleWork: bundle=%s", bundle);
        // Order matters: when the mesh is disabled, the second check shuts it down before startup,
        // power or message handling runs, so a power intent sent while disabled only triggers a
        // shutdown.
        if (handleShutdownFromManual(bundle)) {
            LogUtils.v(TAG, LoggingMetaTags.TWC_MESH, "onHandleWork: shutdown manual");
        } else if (handleShutdownFromConfigOrUi(getApplicationContext())) {
            LogUtils.v(TAG, LoggingMetaTags.TWC_MESH, "onHandleWork: shutdown config");
        } else if (handleStartup(bundle)) {
            LogUtils.v(TAG, LoggingMetaTags.TWC_MESH, "onHandleWork: startup");
        } else if (handlePower(bundle)) {
            LogUtils.v(TAG, LoggingMetaTags.TWC_MESH, "onHandleWork: power");
        } else {
            LogUtils.v(TAG, LoggingMetaTags.TWC_MESH, "onHandleWork: message");
            handleMessage(bundle);
        }
    }

    @Override
    public void onDestroy() {
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "onDestroy");
        super.onDestroy();
    }

    private boolean handleShutdownFromConfigOrUi(final Context context){
        // Runs on every request that is not a manual shutdown, so a disabled setting stops a
        // running mesh at the next queued intent.
        final boolean shutdown = !MeshUtils.isMeshEnabled(context);
        if (shutdown) {
            LogUtils.i(TAG, LoggingMetaTags.TWC_MESH, "handleShutdownFromConfigOrUi; shutdown mesh");
            shutdown();
        }
        return shutdown;
    }

    private boolean handleShutdownFromManual(final Bundle bundle) {
        final boolean shutdown = bundle.getBoolean("shutdown", false);
        if (shutdown) {
            LogUtils.i(TAG, LoggingMetaTags.TWC_MESH, "handleShutdownFromManual, bundle.shutdown==true; shutdown mesh");
            shutdown();
        }
        return shutdown;
    }

    private boolean handleStartup(final Bundle bundle) {
        // Any extra at all, even an unrelated one, skips startup and falls through to power or
        // message handling.
        if (bundle.isEmpty()) {
            LogUtils.i(TAG, LoggingMetaTags.TWC_MESH, "handleStartup, intent or bundle empty; start mesh");
            startup();
            return true;
        }
        return false;
    }

    private boolean handlePower(final Bundle bundle) {
        // -1 is the default when the key is missing and marks the intent as not a power change.
        final int powerValue = bundle.getInt("power", -1);
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "handlePower, int:powerValue=%s", powerValue);
        if (powerValue == -1) {
            return false;
        } else {
            final MeshPower updatePower = MeshPower.fromValue(powerValue);
            LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "handlePower, MP:updatePower=%s", updatePower);
            // Uses the current static mesh as it is and never calls startup.
            MeshUtils.setPower(mesh, updatePower);
            return true;
        }
    }

    private boolean handleMessage(final Bundle bundle) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "handleMessage");
        // Returns false for an empty bundle; onHandleWork ignores the result either way.
        if (bundle.isEmpty()) {
            return false;
        } else if (!MeshUtils.hasAllRequiredFields(bundle)) {
            LogUtils.i(TAG, LoggingMetaTags.TWC_MESH, "handleMessage, missing required elements: bundle=%s", bundle);
            return false;
        } else {
            // Starting first lets a message bring a stopped mesh back up; if startup is skipped,
            // mesh stays null and the catch below logs the NullPointerException and returns false.
            startup();
            try {
                mesh.sendEventBroadcast(MeshUtils.getApplicationMessage(bundle));
            } catch (NullPointerException npe) {
                LogUtils.e(TAG, LoggingMetaTags.TWC_MESH, npe, "handleMessage npe; mesh=%s, bundle=%s", mesh, LogUtils.bundleToString(bundle));
                return false;
            }
        }
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "handleMessage complete");
        return true;
    }

    private void startup() {
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "startup");
        // Makes startup idempotent: repeated startup or message intents reuse the running mesh.
        if (mesh != null) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "startup: skip startup: non-null mesh=%s", mesh);
            return;
        }
        final Context context = getApplicationContext();
        if (!MeshUtils.canStartMesh(context)) {
            LogUtils.w(TAG, LoggingMetaTags.TWC_MESH, "startup: skip startup: canStartMesh false");
            return;
        }
        createMeshItems(context);
        // Passes the current time and a 14-day interval, 14 × 86,400,000 = 1,209,600,000 ms, to
        // decide whether the ongoing notification is shown.
        if (MeshUtils.shouldShowMeshNotification(System.currentTimeMillis(), TimeUnit.DAYS.toMillis(14))) {
            showMeshOngoingNotification(getApplicationContext());
        }
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "startup complete: mesh=%s", mesh);
        TestModeUtils.toastTestMode(context, TAG, LoggingMetaTags.TWC_MESH, "Mesh startup");
    }

    private static void createMeshItems(final Context context) {
        // The listener and logger are built first because MeshUtils.setup takes both; its result
        // becomes the shared mesh.
        listener = AlpsMeshListener.createListener();
        logger = new MeshLogger();
        mesh = MeshUtils.setup(context, listener, logger);
    }

    private static void deleteMeshItems() {
        listener = null;
        logger = null;
        mesh = null;
    }

    private void showMeshOngoingNotification(final Context context) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "showMeshOngoingNotification");
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            final NotificationId id = NotificationId.MESH_ONGOING;
            notificationManager.notify(id.getNotificationId(), MeshUtils.buildMeshNotification(context, id));
        }
    }

    private void removeMeshOngoingNotification(final Context context) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "removeNotification");
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NotificationId.MESH_ONGOING.getNotificationId());
        }    
    }

    private void shutdown() {
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "shutdown");
        // The notification is cancelled even when no mesh is running, so a left-over one is still
        // cleared.
        removeMeshOngoingNotification(getApplicationContext());
        if (mesh == null) {
            LogUtils.w(TAG, LoggingMetaTags.TWC_MESH, "shutdown: skip shutdown: mesh:null");
            return;
        }
        // The local copy lets the statics be cleared before MeshUtils.shutdown, so mesh is already
        // null even if that call throws, and the next startup builds a new one.
        final JugaadMesh shutdownMesh = mesh;
        deleteMeshItems();
        MeshUtils.shutdown(shutdownMesh);
        LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "shutdown complete");
        TestModeUtils.toastTestMode(getApplicationContext(), TAG, LoggingMetaTags.TWC_MESH, "Mesh shutdown");
        // Stops the service only after a real shutdown, not when mesh was already null.
        stopSelf();
    }
    
}
