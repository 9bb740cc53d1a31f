/*
 * Stand-in for the Target Tooltip library (it.sephiroth.android.library.tooltip), which no registry
 * here serves. A tip is a text view, styled by the given style, laid over the activity's window
 * above or below its anchor, with the builder, callback and close policy the app uses. The overlay,
 * arrow and floating animation options are accepted and not drawn: the tip shows its text only.
 */
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Tooltip {

    private Tooltip() {
    }

    /** Which side of the anchor the tip shows on. */
    public enum Gravity { TOP, BOTTOM }

    /** How a tip closes on touch. */
    public enum ClosePolicy {
        /** Any touch, on the tip or elsewhere, closes the tip and still reaches the views below. */
        TOUCH_ANYWHERE_NO_CONSUME
    }

    /** A floating animation's settings (not played by this stand-in). */
    public static final class AnimationBuilder {
        public static final AnimationBuilder SLOW = new AnimationBuilder();

        private AnimationBuilder() {
        }
    }

    /** Told what happens to a tip. */
    public interface Callback {
        /** The close policy closed the tip: a touch (fromUser; containsTouch when on the tip) or its time ran out. */
        void onTooltipClose(TooltipView view, boolean fromUser, boolean containsTouch);

        /** The tip could not be shown. */
        void onTooltipFailed(TooltipView view);

        void onTooltipShown(TooltipView view);

        void onTooltipHidden(TooltipView view);
    }

    public static final class Builder {
        private View anchor;
        private Gravity gravity = Gravity.BOTTOM;
        private int styleId;
        private Callback callback;
        private ClosePolicy closePolicy;
        private long showDuration;
        private CharSequence text;
        private int maxWidth;

        public Builder anchor(final View view, final Gravity gravity) {
            anchor = view;
            this.gravity = gravity;
            return this;
        }

        /** A style of TextView attributes for the tip. */
        public Builder withStyleId(final int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder withCallback(final Callback callback) {
            this.callback = callback;
            return this;
        }

        /** The tip closes on the touches of the policy, and by itself after showDuration ms (0: never). */
        public Builder closePolicy(final ClosePolicy policy, final long showDuration) {
            closePolicy = policy;
            this.showDuration = showDuration;
            return this;
        }

        public Builder text(final CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(final Resources resources, final int dimenId) {
            maxWidth = resources.getDimensionPixelSize(dimenId);
            return this;
        }

        public Builder withOverlay(final boolean overlay) {
            return this;
        }

        public Builder withArrow(final boolean arrow) {
            return this;
        }

        public Builder floatingAnimation(final AnimationBuilder animation) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    /** A tip for the builder's anchor; {@link TooltipView#show()} puts it on screen. */
    public static TooltipView make(final Context context, final Builder builder) {
        return new TooltipView(context, builder);
    }

    /** The tip: a full-window layer, transparent to touches, holding the text next to the anchor. */
    public static final class TooltipView extends FrameLayout {
        private final Builder builder;
        private final TextView textView;
        private final int[] anchorLocation = new int[2];
        private final int[] ownLocation = new int[2];
        private final Runnable timeout = () -> close(false, false);
        private int offsetX;
        private int offsetY;

        TooltipView(final Context context, final Builder builder) {
            super(context);
            this.builder = builder;
            textView = new TextView(context, null, 0, builder.styleId);
            textView.setText(builder.text);
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            setOnTouchListener((view, event) -> {
                if (builder.closePolicy != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    final float x = event.getX() - textView.getX();
                    final float y = event.getY() - textView.getY();
                    final boolean onTip = x >= 0 && y >= 0 && x < textView.getWidth() && y < textView.getHeight();
                    // posted: the layer leaves the window, which must not happen while the touch is dispatched
                    post(() -> close(true, onTip));
                }
                return false;
            });
        }

        /** Puts the tip over the anchor's activity; does nothing when already shown. */
        public void show() {
            if (isAttached()) {
                return;
            }
            final Activity activity = findActivity(getContext());
            if (activity == null || activity.isFinishing() || builder.anchor == null) {
                if (builder.callback != null) {
                    builder.callback.onTooltipFailed(this);
                }
                return;
            }
            offsetX = 0;
            offsetY = 0;
            ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (builder.showDuration > 0) {
                postDelayed(timeout, builder.showDuration);
            }
            if (builder.callback != null) {
                builder.callback.onTooltipShown(this);
            }
        }

        /** Takes the tip off screen; does nothing when not shown. */
        public void hide() {
            if (!isAttached()) {
                return;
            }
            removeCallbacks(timeout);
            ((ViewGroup) getParent()).removeView(this);
            if (builder.callback != null) {
                builder.callback.onTooltipHidden(this);
            }
        }

        /** True while the tip is on its window (between show and hide). */
        public boolean isAttached() {
            return getParent() != null;
        }

        /** Moves the shown tip by the given pixels, until it is shown again. */
        public void offsetBy(final int x, final int y) {
            offsetX += x;
            offsetY += y;
            requestLayout();
        }

        private void close(final boolean fromUser, final boolean containsTouch) {
            if (!isAttached()) {
                return;
            }
            if (builder.callback != null) {
                builder.callback.onTooltipClose(this, fromUser, containsTouch);
            }
            hide();
        }

        @Override
        protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            final View anchor = builder.anchor;
            anchor.getLocationInWindow(anchorLocation);
            getLocationInWindow(ownLocation);
            final int anchorX = anchorLocation[0] - ownLocation[0];
            final int anchorY = anchorLocation[1] - ownLocation[1];
            // centred on the anchor, kept inside the window
            final int x = Math.max(0, Math.min(anchorX + (anchor.getWidth() - textView.getWidth()) / 2, getWidth() - textView.getWidth()));
            final int y = builder.gravity == Gravity.TOP ? anchorY - textView.getHeight() : anchorY + anchor.getHeight();
            textView.setTranslationX(x + offsetX);
            textView.setTranslationY(y + offsetY);
        }

        private static Activity findActivity(Context context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }
    }
}
