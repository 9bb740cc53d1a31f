/*
 * Checks that a FeedBounceActivity subclass, once created, starts its target activity and then
 * finishes. The started intent must carry the incoming intent's action and data, the subclass's
 * module id and, when the constructor got one, a front page tab index. DailyLink uses the
 * constructor with a tab and MapLink the one without, so the test covers both.
 */
package com.weather.alps.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.weather.util.TestTwcApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class FeedBounceActivityTest {

    /** The front page (its own class is built with its tabs). */
    public static final class Target extends Activity {
    }

    public static final class DailyLink extends FeedBounceActivity {
        public DailyLink() {
            // The test expects index 2 in the started intent, so DAILY's value is 2.
            super(Target.class, FrontPageTab.DAILY.toValue());
        }

        @Override
        protected String getModuleId() {
            return "top";
        }
    }

    public static final class MapLink extends FeedBounceActivity {
        public MapLink() {
            super(Target.class);
        }

        @Override
        protected String getModuleId() {
            return "map";
        }
    }

    @Test
    public void linksOpenTheirTargetAtTheirTabWithTheLinkAndFinish() {
        final Uri link = Uri.parse("geo:33.75,-84.39");
        // Only create() is run, so the start and the finish must both happen by the end of
        // onCreate.
        final ActivityController<DailyLink> daily = Robolectric.buildActivity(DailyLink.class, new Intent(Intent.ACTION_VIEW, link)).create();

        // The Robolectric shadow records the started intent and does not launch the activity, so
        // the intent can be inspected here.
        final Intent started = shadowOf(daily.get()).getNextStartedActivity();
        assertEquals(Target.class.getName(), started.getComponent().getClassName());
        // With -1 as the default, a missing extra fails this check rather than reading as tab 0.
        assertEquals(2, started.getIntExtra("com.weather.alps.feed.FrontPageIndex", -1));
        assertEquals("top", started.getStringExtra("com.weather.moduleId"));
        assertEquals(link, started.getData());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // isFinishing is true only once finish() has been called, so the activity closes itself
        // after handing off.
        assertTrue(daily.get().isFinishing());

        // MapLink is built with no intent at all. It must still send its module id, and it must
        // leave out the tab extra because its constructor got no tab.
        final MapLink map = Robolectric.buildActivity(MapLink.class).create().get();
        final Intent mapStarted = shadowOf(map).getNextStartedActivity();
        assertEquals("map", mapStarted.getStringExtra("com.weather.moduleId"));
        assertFalse(mapStarted.hasExtra("com.weather.alps.feed.FrontPageIndex"));
    }
}
