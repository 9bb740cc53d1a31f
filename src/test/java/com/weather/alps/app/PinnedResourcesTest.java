package com.weather.alps.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** Numeric resource ids written in the code resolve to the resources pinned at them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedResourcesTest {

    @Test
    public void numericIdsResolve() {
        final Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("com.weather.alps:string/dalite_api_key", res.getResourceName(2131755384));
        assertFalse(res.getString(2131755384).isEmpty());
        assertEquals("fragment_hourly", res.getResourceEntryName(2131427389));
        // every gradient has one colour per band position
        final int bands = res.getIntArray(2130903040).length;
        assertEquals(9, bands);
        assertEquals(bands, res.getIntArray(2130903060).length);
    }
}
