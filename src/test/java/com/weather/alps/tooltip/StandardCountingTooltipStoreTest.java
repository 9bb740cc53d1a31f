/*
 * Checks that StandardCountingTooltipStore persists its shown count and completed flag under each
 * name, across separate instances, and that clear resets both.
 */
package com.weather.alps.tooltip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weather.util.TestTwcApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class StandardCountingTooltipStoreTest {
    @Test
    public void countAndCompletionPersistPerFileUntilCleared() {
        // Separate instances write here, so the reopened store can only see these values through
        // what was persisted.
        new StandardCountingTooltipStore("tooltip_hourly").incrementShownCount();
        new StandardCountingTooltipStore("tooltip_hourly").setCompleted(true);

        final StandardCountingTooltipStore reopened = new StandardCountingTooltipStore("tooltip_hourly");
        // One earlier increment plus this one gives 2, and incrementShownCount returns the new
        // count.
        assertEquals(2, reopened.incrementShownCount());
        assertTrue(reopened.isCompleted());
        // A store of another name starts at 0.
        assertEquals(0, new StandardCountingTooltipStore("tooltip_daily").getShownCount());

        reopened.clear();
        assertEquals(0, reopened.getShownCount());
        assertFalse(reopened.isCompleted());
    }
}
