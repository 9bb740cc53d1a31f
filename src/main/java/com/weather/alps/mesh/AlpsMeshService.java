/*
 * An Android started service that owns the lifecycle of a mesh networking object and of its
 * ongoing notification. Callers build intents with the static factories for startup, startup with
 * a message bundle, shutdown or power change. onStartCommand passes the extras through a fixed
 * chain of handlers, and the first handler that claims the intent also decides whether the service
 * is sticky. The mesh field is the shared state: startup creates it once and shares it with the
 * application, and shutdown tears it down, clears the shared references and sets it back to null.
 */
package com.weather.alps.mesh;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.ibm.research.jugaadmesh.api.JugaadLogger;
import com.ibm.research.jugaadmesh.api.JugaadMesh;
import com.ibm.research.jugaadmesh.api.JugaadMessageListener;
import com.weather.Weather.R;
import com.weather.Weather.app.FlagshipApplication;
import com.weather.Weather.settings.testmode.TestModeUtils;
import com.weather.alps.front.FrontPageActivity;
import com.weather.alps.notifications.NotificationId;
import com.weather.alps.push.NotificationDismissReceiver;
import com.weather.commons.config.MeshPower;
import com.weather.util.intent.IntentUtils;
import com.weather.util.log.LogUtil;
import com.weather.util.log.LoggingMetaTags;

import java.util.concurrent.TimeUnit;

public class AlpsMeshService extends Service {

    private static final String CLASS_TAG = "AlpsMeshService";

    // const intent identifiers
    private static final String SHUTDOWN = "shutdown";
    /**
     * Carries the int value of a MeshPower. handlePower treats -1 as "no power extra".
     */
    private static final String POWER = "power";

    // extra key for the ongoing notification's content and delete intents
    private static final String NOTIFICATION_EXTRA = "com.weather.alps.mesh.AlpsMeshService";

    /**
     * Null whenever the mesh is not running. Only startup sets it and only shutdown clears it.
     */
    private JugaadMesh mesh;

    public static Intent getStartupIntent(final Context context) {
        LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "getStartupIntent");
        return new Intent(context, AlpsMeshService.class);
    }

    public static Intent getStartupIntentWithBundle(final Context context, final Bundle bundle) {
        LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "getStartupIntentWithBundle: bundle=%s", bundle);

        final Intent intent = new Intent(context, AlpsMeshService.class);
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent getShutdownIntent(final Context context) {
        LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "getShutdownIntent");

        final Intent intent = new Intent(context, AlpsMeshService.class);
        intent.putExtra(SHUTDOWN, true);
        return intent;
    }

    public static Intent getChangePowerIntent(final Context context, final MeshPower updatePower) {
        LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "getPowerIntent MP:power=%s", updatePower);

        final Intent intent = new Intent(context, AlpsMeshService.class);
        // Stores the int form. handlePower converts it back with MeshPower.fromValue.
        intent.putExtra(POWER, updatePower.getValue());
        return intent;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "onCreate");
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // if the intent was null, e.g. process restart, service will be in null intent state
        final Bundle bundle = intent == null ? null : intent.getExtras();
        // A null intent and an intent without extras both become Bundle.EMPTY. handleStartup
        // treats that as a startup, so a sticky restart with a null intent brings the mesh back.
        final Bundle notNullBundle = bundle == null ? Bundle.EMPTY : bundle;

        LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "onStartCommand bundle=%s", notNullBundle);

        // Stays START_STICKY when no handler claims the intent, such as a message bundle missing
        // required fields.
        int returnCode = START_STICKY;

        // The order matters. An explicit shutdown wins even when the mesh is disabled, and a
        // disabled config stops the service before any startup, power or message handling.
        // Example: an intent with POWER=2 and mesh enabled passes the first three checks and is
        // handled by handlePower.
        if (handleShutdownFromManual(notNullBundle)) {
            LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "onStartCommand shutdown: START_NOT_STICKY");
            returnCode = START_NOT_STICKY;

        } else if (handleShutdownFromConfigOrUi(getApplicationContext())) {
            LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "onStartCommand config: START_NOT_STICKY");
            returnCode = START_NOT_STICKY;

        } else if (handleStartup(notNullBundle)) {
            returnCode = START_STICKY;

        } else if (handlePower(notNullBundle)) {
            returnCode = START_STICKY;

        } else if (handleMessage(notNullBundle)) {
            returnCode = START_STICKY;
        }

        return returnCode;
    }


    @Override
    public void onDestroy() {
        LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "onDestroy");
        super.onDestroy();
    }


    @Override
    public IBinder onBind(final Intent intent) {
        LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "onBind");
        // Returning null allows no binding, so the service is used only through startService
        // intents.
        return null;
    }

    //region SERVICE/INTENT Handlers

    // if Config file or UI toggle is disabled, then shutdown the service
    private boolean handleShutdownFromConfigOrUi(final Context context) {
        // Whatever the intent holds, a disabled mesh causes a shutdown on every start command.
        final boolean shouldShutdown = !MeshUtils.isMeshEnabled(context);

        if (shouldShutdown) {
            LogUtil.i(CLASS_TAG, LoggingMetaTags.TWC_MESH, "handleShutdownFromConfigOrUi; shutdown mesh");
            shutdown();
        }

        return shouldShutdown;
    }

    // If intent isn't null and shutdown flag is true, then shutdown the service
    private boolean handleShutdownFromManual(final Bundle bundle) {
        // A missing key reads as false.
        final boolean toShutdownFromIntent = bundle.getBoolean(SHUTDOWN, false);

        if (toShutdownFromIntent) {
            LogUtil.i(CLASS_TAG, LoggingMetaTags.TWC_MESH, "handleShutdownFromManual, bundle.shutdown==true; shutdown mesh");
            shutdown();
        }

        return toShutdownFromIntent;
    }


    // if the INTENT is null or its BUNDLE is empty -- then process it as a "startup"
    private boolean handleStartup(final Bundle bundle) {
        boolean handled = false;

        // Only a fully empty bundle counts as a startup request, so any extra at all sends the
        // intent on to the later handlers.
        if (bundle.isEmpty()) {
            LogUtil.i(CLASS_TAG, LoggingMetaTags.TWC_MESH, "handleStartup, intent or bundle empty; start mesh");
            startup();
            handled = true;
        }

        return handled;
    }


    // if POWER is included in the INTENT, handle it
    private boolean handlePower(final Bundle bundle) {
        boolean handled = false;
        // -1 is the sentinel for an absent POWER extra.
        final int powerValue = bundle.getInt(POWER, -1);

        LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "handlePower, int:powerValue=%s", powerValue);

        if (powerValue != -1) {
            final MeshPower updatePower = MeshPower.fromValue(powerValue);

            LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "handlePower, MP:updatePower=%s", updatePower);

            // MeshUtils.setPower gets the current field, which is null when no startup has
            // succeeded.
            MeshUtils.setPower(mesh, updatePower);

            handled = true;
        }

        return handled;
    }


    // default handler for INTENTS without the correct extras ( SHUTDOWN, POWER ) then the INTENT is processed as Broadcast
    private boolean handleMessage(final Bundle bundle) {
        boolean sent = false;
        LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "handleMessage");

        if (!bundle.isEmpty()) {

            // When fields are missing, false is returned and onStartCommand keeps START_STICKY.
            if (!MeshUtils.hasAllRequiredFields(bundle)) {
                LogUtil.i(CLASS_TAG, LoggingMetaTags.TWC_MESH, "handleMessage, missing required elements: bundle=%s", bundle);

            } else {

                // startup does nothing if a mesh exists. It leaves mesh null when canStartMesh is
                // false, and that case surfaces as the NullPointerException caught below.
                startup(); // if not started then go ahead and start up the mesh

                try {
                    mesh.sendEventBroadcast(MeshUtils.getApplicationMessage(bundle));

                } catch (final NullPointerException ex) {
                    LogUtil.e(CLASS_TAG, LoggingMetaTags.TWC_MESH, ex, "handleMessage npe; mesh=%s, bundle=%s", mesh, LogUtil.bundleToString(bundle));
                    return sent; // npe
                }

                LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "handleMessage complete");

                sent = true;
            }
        }

        return sent;
    }

    //endregion


    //region Startup, Shutdown, Notifications

    private void startup() {
        LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "startup");

        // Keeps startup idempotent, so repeated message intents reuse one mesh.
        if (mesh != null) {
            LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "startup: skip startup: non-null mesh=%s", mesh);

        } else {

            final Context context = getApplicationContext();

            if (!MeshUtils.canStartMesh(context)) {
                LogUtil.w(CLASS_TAG, LoggingMetaTags.TWC_MESH, "startup: skip startup: canStartMesh false");

            } else {

                final JugaadMessageListener listener = AlpsMeshListener.createListener();
                final JugaadLogger logger = MeshLogger.createLogger();

                // The same listener and logger instances given to setup are handed to the
                // application below, in the order mesh, listener, logger.
                mesh = MeshUtils.setup(context, listener, logger);

                // pass references onto other application classes
                setAppMeshReferences(mesh, listener, logger);

                // Passes the current time and 14 days in milliseconds (1,209,600,000). Whether to
                // show the notification is decided inside MeshUtils.
                if (MeshUtils.shouldShowMeshNotification(System.currentTimeMillis(), TimeUnit.DAYS.toMillis(14))) {
                    showMeshOngoingNotification(getApplicationContext());
                }

                LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "startup complete: mesh=%s", mesh);

                // this method handles test mode settings
                TestModeUtils.toastTestMode(context, "Mesh startup");
            }
        }
    }

    private void showMeshOngoingNotification(final Context context) {
        LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "showMeshOngoingNotification");

        final Class<FrontPageActivity> activity = FrontPageActivity.class;

        final Bundle bundle = new Bundle();
        bundle.putBoolean(NOTIFICATION_EXTRA, true);
        
        // Using the notification id as the request code keeps this PendingIntent distinct from
        // others built for the same activity.
        final int requestCode = NotificationId.MESH_ONGOING.getNotificationId();
        final PendingIntent pendingIntent = IntentUtils.getPendingIntent(context, activity, bundle, requestCode);

        // Priority -1 is NotificationCompat's low priority.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(createOnDismissedIntent(this, NotificationId.MESH_ONGOING.getNotificationId()))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.mesh_notification_text))
                .setGroup(NotificationId.MESH_ONGOING.getGroup())
                .setPriority(-1);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        // The same id is used in removeMeshOngoingNotification, so cancelling it there removes
        // this notification.
        notificationManager.notify(NotificationId.MESH_ONGOING.getNotificationId(), notificationBuilder.build());
    }

    private void removeMeshOngoingNotification(final Context context) {
        LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "removeNotification");

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationId.MESH_ONGOING.getNotificationId());
    }


    private void shutdown() {
        LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "shutdown");

        // The notification is removed and stopSelf requested even when mesh is already null. The
        // rest of this method still runs, because stopSelf only requests the stop.
        removeMeshOngoingNotification(getApplicationContext());

        stopSelf();

        if (mesh == null) {
            LogUtil.w(CLASS_TAG, LoggingMetaTags.TWC_MESH, "shutdown: skip shutdown: mesh:null");

        } else {
            // An Object[] passed to a varargs parameter becomes the array itself, so the
            // application receives a one-element array holding null, in place of the three-element
            // array set at startup.
            setAppMeshReferences(new Object[] { null });

            MeshUtils.shutdown(mesh);

            mesh = null;

            LogUtil.d(CLASS_TAG, LoggingMetaTags.TWC_MESH, "shutdown complete");

            TestModeUtils.toastTestMode(getApplicationContext(), "Mesh shutdown");
        }
    }

    //endregion


    //region utils

    private void setAppMeshReferences(final Object... meshThings) {
        // References are shared only when the application is a FlagshipApplication. Otherwise this
        // call does nothing.
        if (getApplication() instanceof FlagshipApplication) {
            ((FlagshipApplication) getApplication()).setMeshReferences(meshThings);
        }
    }

    private static PendingIntent createOnDismissedIntent(final Context context, final int notificationId) {
        final Intent intent = new Intent(context, NotificationDismissReceiver.class);
        intent.putExtra(NOTIFICATION_EXTRA, notificationId);
        // The notification id is both the request code and the int extra, so the dismiss receiver
        // can tell which notification was swiped away.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, 0);
        return pendingIntent;
    }
    //endregion
}
