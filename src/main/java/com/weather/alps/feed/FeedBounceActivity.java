package com.weather.alps.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A trampoline for links into a part of the app (from a feed or a shortcut): it opens its target,
 * at a front page tab when it has one, passing on the link and naming the module it leads to, and
 * finishes.
 */
public abstract class FeedBounceActivity extends Activity {
    private final Class<? extends Activity> target;
    private final int tabIndex;

    protected FeedBounceActivity(final Class<? extends Activity> target) {
        this(target, -1);
    }

    /**
     * @param tabIndex the front page tab ({@link FrontPageTab#toValue()}), or -1 for none
     */
    protected FeedBounceActivity(final Class<? extends Activity> target, final int tabIndex) {
        this.target = target;
        this.tabIndex = tabIndex;
    }

    /**
     * @return the module the link leads to, reported with the launch
     */
    protected abstract String getModuleId();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = new Intent(getIntent()).setClass(this, target);
        intent.putExtra("com.weather.moduleId", getModuleId());
        if (tabIndex != -1) {
            intent.putExtra("com.weather.alps.feed.FrontPageIndex", tabIndex);
        }
        startActivity(intent);
        finish();
    }
}
