/*
 * Keeps every unanswered Single in an insertion-ordered map from its Wait to its subscription.
 * waitSingle adds a wait and subscribes it at once only if the activity is started. onStart
 * subscribes every wait, and onStop disposes every subscription and sets it to null but keeps the
 * waits, so a Single with no answer yet is subscribed again at the next start. An answer removes
 * its wait before the callback runs, and the toast hides once no waits remain. onDestroy drops all
 * waits.
 */
package com.weather.alps.ui;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.weather.alps.R;
import com.weather.alps.lifecycle.LifecycleDelegate;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Waits for Singles on behalf of an activity, as its {@link LifecycleDelegate}: a wait is subscribed
 * only while the activity is started (a stop drops the subscription, the next start makes it again),
 * its answer comes on the main thread, and a toast shows while an answer is awaited.
 */
public final class ToastingWaiter implements Waiter, LifecycleDelegate {

    private final Activity activity;
    /**
     * Unanswered waits, each with its subscription while started (null while stopped).
     */
    private final Map<Wait<?>, Disposable> waits = new LinkedHashMap<>();
    private boolean started;
    @Nullable
    private Toast toast;

    public ToastingWaiter(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public <T> void waitSingle(final Single<T> single, final Consumer<T> onSuccess, final Consumer<Throwable> onError) {
        final Wait<T> wait = new Wait<>(single, onSuccess, onError);
        // Stored with a null subscription first, so a wait added while stopped is found and
        // subscribed by the next onStart.
        waits.put(wait, null);
        if (started) {
            subscribe(wait);
            showToast();
        }
    }

    @Override
    public void onStart() {
        started = true;
        // Loops over a copy of the keys because subscribe writes into the map during the loop.
        for (final Wait<?> wait : new ArrayList<>(waits.keySet())) {
            subscribe(wait);
        }
        showToast();
    }

    @Override
    public void onStop() {
        started = false;
        for (final Map.Entry<Wait<?>, Disposable> entry : waits.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().dispose();
                // setValue changes only the entry's value, so the entry loop can clear
                // subscriptions in place.
                entry.setValue(null);
            }
        }
        hideToast();
    }

    @Override
    public void onDestroy() {
        waits.clear();
    }

    private <T> void subscribe(final Wait<T> wait) {
        waits.put(wait, wait.single
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The wait is removed before its callback runs, so a callback that calls
                    // waitSingle adds a fresh wait after the toast decision for the old one.
                    answered(wait);
                    wait.onSuccess.accept(result);
                }, error -> {
                    answered(wait);
                    wait.onError.accept(error);
                }));
    }

    private void answered(final Wait<?> wait) {
        waits.remove(wait);
        if (waits.isEmpty()) {
            hideToast();
        }
    }

    private void showToast() {
        // The null check keeps a single toast for any number of waits; e.g. three waits started
        // together show one toast.
        if (toast == null && !waits.isEmpty()) {
            toast = Toast.makeText(activity, R.string.waiting, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void hideToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    private static final class Wait<T> {
        final Single<T> single;
        final Consumer<T> onSuccess;
        final Consumer<Throwable> onError;

        Wait(final Single<T> single, final Consumer<T> onSuccess, final Consumer<Throwable> onError) {
            this.single = single;
            this.onSuccess = onSuccess;
            this.onError = onError;
        }
    }
}
