/*
 * Places a frame of Android views over an XYPlot: per-x labels with weather icons, sunrise and
 * sunset markers, and a dot that follows the interpolated curve. setup must run on the main thread
 * before labels or markers are added, since it computes the pixel offsets and overlay width they
 * use. As the plot scrolls, updateOverlayView slides the whole frame to follow x value 0.
 * updateDotPosition moves the dot to the curve's height at the centre of the visible range, and
 * updateXLabels highlights the two labels either side of the domain cursor by alpha and icon
 * scale. clear removes every added view and marks the holder uninitialized.
 */
package com.weather.alps.plot;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidplot.xy.CatmullRomInterpolator;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYCoords;
import com.androidplot.xy.XYPlot;
import com.google.common.base.Preconditions;
import com.weather.alps.R;
import com.weather.alps.facade.WxIcons;
import com.weather.util.TwcPreconditions;
import com.weather.util.date.DateUtils;
import com.weather.util.date.TwcDateFormatter;
import com.weather.util.device.LocaleUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Used to overlay weather icons, domain labels and sun markers on a line plot series
 */
final class GraphOverlayHolder {
    private static final String TAG = "GraphOverlayHolder";
    private final XYPlot plot;
    private final FrameLayout graphOverlayView;
    private final ImageView graphDotView;
    /**
     * Label views in x-index order, so index i is the label of x value i; updateXLabels relies on
     * this when it indexes by the cursor value.
     */
    private final List<View> xLabelViews = new ArrayList<>();
    private float xLabelOffset; // half the width of one x-label
    private float dotOffset;
    /**
     * Pixel position of x value unknownCount, added to every label and marker margin to shift them
     * past the first unknownCount x values.
     */
    private float offset;
    /**
     * Half the domain marker width, subtracted so a marker is centred on its x position.
     */
    private float markerOffset;
    private SeriesData seriesData;
    /**
     * Curve points from setInterpolatedPoints; empty when the series has fewer than three points,
     * which makes getYPixPosition return 0.
     */
    private List<XYCoords> interpolatedPoints = new ArrayList<>();
    /**
     * Set by setup and reset by clear; read through isInitialized().
     */
    private boolean isInitialized;
    private AnimatorSet animatorSet;
    private ObjectAnimator overlayAnimator;
    private ObjectAnimator dotAnimator;

    GraphOverlayHolder(XYPlot plot, FrameLayout graphOverlayView, ImageView graphDotView, SeriesData seriesData) {
        this.plot = Preconditions.checkNotNull(plot);
        this.graphOverlayView = Preconditions.checkNotNull(graphOverlayView);
        this.graphDotView = Preconditions.checkNotNull(graphDotView);
        this.seriesData = Preconditions.checkNotNull(seriesData);
    }

    /**
     * Must run before adding labels or markers: offset, markerOffset and xLabelOffset are read by
     * the view builders.
     */
    void setup() {
        TwcPreconditions.checkOnMainThread();
        isInitialized = true;
        setupAnimations();

        dotOffset = plot.getContext().getResources().getDimension(R.dimen.graph_dot_size) / 2;
        this.offset = GraphPositionUtils.convertXValToPix(plot, seriesData.dataType.unknownCount);
        markerOffset = plot.getContext().getResources().getDimension(R.dimen.domain_marker_width) / 2;
        xLabelOffset = GraphPositionUtils.convertXValToPix(plot, 1) / 2;

        // Room for unknownCount x values on each side plus every actual point; for example,
        // unknownCount 2 and 10 actual points give 14, converted to pixels for the overlay width.
        final int lmMax = seriesData.dataType.unknownCount * 2 + seriesData.getActualSeries().size();
        final float v = GraphPositionUtils.convertXValToPix(plot, lmMax);
        graphOverlayView.getLayoutParams().width = Math.round(v);
    }

    private void setupAnimations() {
        // Each animator starts with a single placeholder target; the update methods replace it
        // through setFloatValues before playing.
        overlayAnimator = ObjectAnimator.ofFloat(graphOverlayView, "translationX", new float[] {0.0f});
        overlayAnimator.setInterpolator(new AccelerateInterpolator());
        dotAnimator = ObjectAnimator.ofFloat(graphDotView, "translationY", new float[] {0.0f});
        dotAnimator.setInterpolator(new AccelerateInterpolator());
        animatorSet = new AnimatorSet();
        // A zero duration makes each start() jump straight to the target value, so the overlay and
        // dot track the plot without lag.
        animatorSet.setDuration(0L);
    }

    /*package-private*/ void setInterpolatedPoints(final SeriesData seriesData, final LineAndPointFormatter fmt) {
        TwcPreconditions.checkOnMainThread();
        this.seriesData = seriesData;
        // Fewer than three points skip interpolation and leave the list empty.
        if (this.seriesData.getActualSeries().size() < 3) {
            interpolatedPoints.clear();
        } else {
            final CatmullRomInterpolator crmi = new CatmullRomInterpolator();
            // The cast requires the formatter to hold CatmullRomInterpolator.Params, as
            // createFormatter sets; any other params type throws ClassCastException.
            interpolatedPoints = crmi.interpolate(this.seriesData.getActualSeries(),
                                                  (CatmullRomInterpolator.Params) fmt.getInterpolationParams());
        }
    }

    /**
     * Slides the overlay frame so its origin stays on the pixel position of x value 0.
     */
    void updateOverlayView() {
        try {
            updateOverlayViewInternal();
        } catch (final ArrayIndexOutOfBoundsException e) {
            LogUtils.e(TAG, LoggingMetaTags.TWC_PLOT, e, "updateOverlayView: Unexpected exception");
            setupAnimations();
            updateOverlayViewInternal();
        }
    }

    private void updateOverlayViewInternal() {
        float xOff = GraphPositionUtils.convertXValToPix(plot, 0);
        // Negated in right-to-left layouts.
        overlayAnimator.setFloatValues(LocaleUtils.isRtl() ? -xOff : xOff);
        animatorSet.play(overlayAnimator);
        animatorSet.start();
    }

    void updateDotPosition() {
        // Middle of the visible x range; bounds 3 to 7 give 5.
        final float xVal = (plot.getBounds().getMinX().floatValue() + plot.getBounds().getMaxX().floatValue()) / 2;
        final float yPos = GraphPositionUtils.getYPixPosition(xVal, seriesData.dataType, plot, interpolatedPoints);
        try {
            updateDotPositionInternal(yPos);
        } catch (final ArrayIndexOutOfBoundsException e) {
            LogUtils.e(TAG, LoggingMetaTags.TWC_PLOT, e, "updateDotPosition: Unexpected exception");
            setupAnimations();
            updateDotPositionInternal(yPos);
        }
    }

    private void updateDotPositionInternal(final float yPos) {
        // Subtracting half the dot size centres the dot on the curve's y pixel.
        dotAnimator.setFloatValues(yPos - dotOffset);
        animatorSet.play(dotAnimator);
        animatorSet.start();
    }

    /**
     * Brightens and enlarges the labels around the domain cursor, and resets all others to alpha
     * 0.5 and scale 1.
     */
    void updateXLabels() {
        if (xLabelViews.isEmpty()) {
            return;
        }
        final double domainCursorVal = plot.getGraph().getDomainCursorVal().doubleValue();
        final int lxi = (int) Math.floor(domainCursorVal);
        final int rxi = (int) Math.ceil(domainCursorVal);
        // Indices past the last label are clamped to the last one.
        final int lcount = lxi < xLabelViews.size() ? lxi : xLabelViews.size() - 1;
        final int rcount = rxi < xLabelViews.size() ? rxi : xLabelViews.size() - 1;

        final View lView = xLabelViews.get(lcount);
        final View rView = xLabelViews.get(rcount);
        if (lView != null && rView != null) {
            // reset the visual effects of other labels
            for (int i = 0; i < xLabelViews.size(); i++) {
                if (i != lcount && i != rcount) {
                    resetLabelView(xLabelViews.get(i));
                }
            }
            // The two weights sum to 1. A cursor of 2.3 gives left 0.7 (alpha 0.85, icon scale
            // 1.21) and right 0.3 (alpha 0.65, scale 1.09). At a whole value such as 2.0, both
            // indices are 2, and that label gets alpha 1 and scale 1.3.
            final double alphaLeft = lcount + 1 - domainCursorVal;
            final double alphaRight = 1 - rcount + domainCursorVal;
            lView.setAlpha((float) (alphaLeft * 0.5 + 0.5));
            rView.setAlpha((float) (alphaRight * 0.5 + 0.5));

            // scale up the icon when the domain cursor is on the x-label
            View icon = lView.findViewById(R.id.icon);
            float scaleAmount = (float) (alphaLeft * 0.3f + 1.0f);
            icon.setScaleX(scaleAmount);
            icon.setScaleY(scaleAmount);
            icon = rView.findViewById(R.id.icon);
            scaleAmount = (float) (alphaRight * 0.3f + 1.0f);
            icon.setScaleX(scaleAmount);
            icon.setScaleY(scaleAmount);
        }
    }

    private void resetLabelView(final View labelView) {
        final View icon = labelView.findViewById(R.id.icon);
        // 0.5 matches the alpha every label gets when created.
        labelView.setAlpha(0.5f);
        icon.setScaleX(1);
        icon.setScaleY(1);
    }

    /**
     * Adds a marker for each pairing of an actual date with a sunrise or sunset time that
     * DateUtils.isTimeWithinHour accepts. The marker is placed at that date's index plus the sun
     * time's minute fraction and labelled in the device's 12- or 24-hour format.
     */
    void addSunriseSunsetMarkers() {
        TwcPreconditions.checkOnMainThread();

        final boolean is24Hr = DateFormat.is24HourFormat(plot.getContext());
        for (int xIndex = 0; xIndex < seriesData.actualDates.size(); xIndex++) {
            final Date startDate = seriesData.actualDates.get(xIndex);
            for (final Date sunDate : seriesData.getSunriseSunsetDates()) {
                if (DateUtils.isTimeWithinHour(startDate.getTime(), sunDate.getTime())) {
                    float endPoint = getPositionFromDate(xIndex, sunDate);
                    if (is24Hr) {
                        addSunMarkerPosition(endPoint, TwcDateFormatter.formatHHmm(sunDate, seriesData.timeOffset));
                    } else {
                        addSunMarkerPosition(endPoint, TwcDateFormatter.formathmma(sunDate, seriesData.timeOffset));
                    }
                }
            }
        }
    }

    static float getPositionFromDate(final float startPoint, final Date date) {
        TwcPreconditions.checkOnMainThread();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(date.getTime());
        // Minutes as a fraction of an hour, read in UTC; start 3 and a time at :45 give 3.75.
        return startPoint + calendar.get(Calendar.MINUTE) / 60.0f;
    }

    private void addSunMarkerPosition(float xPosition, final CharSequence timeText) {
        final View abstractAnnotationView = createSunMarkerView(xPosition);

        final TextView timeTextView = (TextView) abstractAnnotationView.findViewById(R.id.graphOverlaySunTime);
        timeTextView.setText(timeText);

        LogUtils.d(TAG, LoggingMetaTags.TWC_PLOT, "addSunMarkerPosition: position=%s, leftMargin=%s, timeText=%s",
                xPosition, ((ViewGroup.MarginLayoutParams) abstractAnnotationView.getLayoutParams()).leftMargin,
                timeText);

        graphOverlayView.addView(abstractAnnotationView);
    }

    private View createSunMarkerView(float xPosition) {
        // Inflated with the overlay as parent but not attached, so the layout params are
        // FrameLayout ones, and addSunMarkerPosition adds the view itself.
        final View layoutView = LayoutInflater.from(plot.getContext())
                .inflate(R.layout.sun_annotation_overlay, graphOverlayView, false);
        final View abstractAnnotationView = layoutView.findViewById(R.id.graphOverlaySun);
        final FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) abstractAnnotationView.getLayoutParams();
        // The marker's x pixel, shifted right by offset and left by half its width so it is
        // centred.
        int leftMargin = Math.round(GraphPositionUtils.convertXValToPix(plot, xPosition) + offset - markerOffset);
        layoutParams.setMargins(leftMargin, 0, 0, 0);
        abstractAnnotationView.setLayoutParams(layoutParams);
        return abstractAnnotationView;
    }

    /**
     * Adds one label view per actual date, left to right, with its time text and, when icon codes
     * exist, the icon for the same index.
     */
    void addHourlyDomainLabels() {
        TwcPreconditions.checkOnMainThread();

        final List<String> hourlyDomainLabels = DomainLabelUtils.getHourlyDomainLabels(plot.getContext(), seriesData);
        final List<Integer> wxIconCodes = seriesData.getWxIconCodes();
        for (int xIndex = 0; xIndex < hourlyDomainLabels.size(); xIndex++) {
            final String timeText = hourlyDomainLabels.get(xIndex);
            final View layoutView = createDomainLabelView(xIndex);
            final TextView timeTextView = (TextView) layoutView.findViewById(R.id.text);
            final ImageView imageView = (ImageView) layoutView.findViewById(R.id.icon);

            timeTextView.setText(timeText);
            // Only reported in the log when there are no icon codes; the image is then left as
            // inflated.
            Integer iconNumber = 44;
            if (wxIconCodes != null) {
                // Needs at least as many icon codes as labels, or get throws.
                iconNumber = wxIconCodes.get(xIndex);
                imageView.setImageResource(WxIcons.getDrawableId(iconNumber));
            }

            LogUtils.d(TAG, LoggingMetaTags.TWC_PLOT,
                    "addHourlyDomainLabels: xIndex=%s, leftMargin=%s, labelText=%s, iconNumber=%s", xIndex,
                    ((ViewGroup.MarginLayoutParams) layoutView.getLayoutParams()).leftMargin, timeTextView.getText(),
                    iconNumber);

            graphOverlayView.addView(layoutView);
            xLabelViews.add(layoutView);
        }
    }

    void addDailyDomainLabels() {
        TwcPreconditions.checkOnMainThread();

        final List<String> dailyDomainLabels = DomainLabelUtils.getDailyDomainLabels(seriesData);
        final List<Integer> wxIconCodes = seriesData.getWxIconCodes();
        // True when the first two dates share a day.
        final boolean firstIsFill = DomainLabelUtils.isDayFirst(seriesData.actualDates);
        for (int xIndex = 0; xIndex < dailyDomainLabels.size(); xIndex++) {
            final String timeText = dailyDomainLabels.get(xIndex);
            final View layoutView = createDomainLabelView(xIndex);
            final TextView timeTextView = (TextView) layoutView.findViewById(R.id.text);
            final ImageView imageView = (ImageView) layoutView.findViewById(R.id.icon);

            // Only every second label gets text: with firstIsFill true, indices 0, 2 and 4 get it,
            // otherwise 1, 3 and 5; the rest get no text set.
            if (((firstIsFill ? 0 : 1) + xIndex) % 2 == 0) {
                timeTextView.setText(timeText);
            }
            Integer iconNumber = 44;
            if (wxIconCodes != null) {
                iconNumber = wxIconCodes.get(xIndex);
                imageView.setImageResource(WxIcons.getDrawableId(iconNumber));
            }

            LogUtils.d(TAG, LoggingMetaTags.TWC_PLOT,
                    "addDailyDomainLabels: xIndex=%s, leftMargin=%s, labelText=%s, iconNumber=%s", xIndex,
                    ((ViewGroup.MarginLayoutParams) layoutView.getLayoutParams()).leftMargin, timeTextView.getText(),
                    iconNumber);

            graphOverlayView.addView(layoutView);
            xLabelViews.add(layoutView);
        }
    }

    private View createDomainLabelView(int xIndex) {
        View layoutView;
        try {
            layoutView =
                    LayoutInflater.from(plot.getContext()).inflate(R.layout.graph_xlabel_overlay, graphOverlayView,
                                                                   false);
        } catch (final Exception e) {
            // Any inflation failure falls back to building the same view tree in code.
            LogUtils.w(TAG, LoggingMetaTags.TWC_PLOT, e, "createDomainLabelView: unexpected inflation problem.");
            layoutView = manuallyBuildGraphXLabel(plot.getContext(), graphOverlayView);
        }
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutView.getLayoutParams();
        // Each label is as wide as the pixel value of x 1.
        layoutParams.width = Math.round(GraphPositionUtils.convertXValToPix(plot, 1));
        int leftMargin =
                Math.round(GraphPositionUtils.convertXValToPix(plot, xIndex) + offset - this.xLabelOffset);
        layoutParams.setMargins(leftMargin, 0, 0, 0);
        layoutView.setLayoutParams(layoutParams);
        // The resting alpha, which updateXLabels raises near the cursor and resetLabelView
        // restores.
        layoutView.setAlpha(0.5f);
        return layoutView;
    }

    /**
     * Removes every overlay view, labels and sun markers alike. It also empties xLabelViews, so
     * updateXLabels does nothing until labels are added again; the interpolated points and
     * animators are kept.
     */
    void clear() {
        TwcPreconditions.checkOnMainThread();
        isInitialized = false;
        graphOverlayView.removeAllViews();
        xLabelViews.clear();
    }

    SeriesData.DataType getDataType() {
        TwcPreconditions.checkOnMainThread();
        return seriesData.dataType;
    }

    boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Builds the label tree in code with the ids R.id.text and R.id.icon that the callers and
     * updateXLabels look up: bold white text above an icon in a vertical, centred LinearLayout.
     */
    private View manuallyBuildGraphXLabel(final Context context, final ViewGroup graphOverlayView) {
        LogUtils.i(TAG, LoggingMetaTags.TWC_PLOT, "manuallyBuildGraphXLabel");
        final Resources res = context.getResources();

        final TextView textView = new TextView(context);
        textView.setId(R.id.text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.graph_overlay_text_dim));
        textView.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                            FrameLayout.LayoutParams.WRAP_CONTENT));
        textView.setTypeface(getGraphXLabelTypeface());

        final ImageView imageView = new ImageView(context);
        imageView.setId(R.id.icon);

        // Tint lists are applied only above API 21.
        if (Build.VERSION.SDK_INT > 21) {
            final ColorStateList wxIconColorStateList = res.getColorStateList(R.color.weatherIconColorStateList);
            imageView.setImageTintList(wxIconColorStateList);
        }

        final int iconDim = Math.round(res.getDimension(R.dimen.graph_overlay_icon_dim));
        imageView.setLayoutParams(new ViewGroup.LayoutParams(iconDim, iconDim));

        final LinearLayout layoutView = new LinearLayout(context);
        layoutView.setGravity(Gravity.CENTER);
        layoutView.setOrientation(LinearLayout.VERTICAL);
        layoutView.addView(textView);
        layoutView.addView(imageView);
        layoutView.setRotationY(0f);

        // Params are copied from the overlay's own, then set to bottom-aligned and wrap-content;
        // createDomainLabelView later overrides width and margins.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(graphOverlayView.getLayoutParams());
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutView.setLayoutParams(layoutParams);

        return layoutView;
    }

    /**
     * Falls back from condensed bold sans-serif to bold sans-serif, then to the default
     * sans-serif, whenever create returns null.
     */
    private Typeface getGraphXLabelTypeface() {
        Typeface tempTypeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        if (tempTypeface == null) {
            LogUtils.w(TAG, LoggingMetaTags.TWC_PLOT, "getGraphXLabelTypeface, no s-s-cond/b");
            tempTypeface = Typeface.create("sans-serif", Typeface.BOLD);
            if (tempTypeface == null) {
                LogUtils.w(TAG, LoggingMetaTags.TWC_PLOT, "getGraphXLabelTypeface, no s-s/b");
                tempTypeface = Typeface.SANS_SERIF;
            }
        }
        return tempTypeface;
    }
}
