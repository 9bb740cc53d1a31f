package com.weather.util.job;

import android.content.Context;
import android.content.Intent;

/**
 * Enqueues work for a JobIntentService, e.g. {@code MyService::enqueueWork}.
 */
public interface JisEnqueueProvider {
    void enqueueWork(Context context, Intent work);
}
