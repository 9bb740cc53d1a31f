/*
 * Turns hourly or daily weather lists into androidplot series and related facts for the
 * temperature plot: dated temperature points, weather icon codes, sunrise/sunset dates, and the
 * lowest and highest temperature. Each constructor walks the input once, filling date, temperature
 * and icon lists, then builds three series. These are the actual points, shifted right by the
 * type's unknownCount, plus a "below" series before them and an "above" series after them. The
 * below and above series repeat the edge temperatures so the line continues past the real data.
 * The factory methods copy the input into ImmutableList holders first, so elements cannot be null.
 */
package com.weather.alps.plot;

import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYSeries;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.weather.alps.facade.DailyWeather;
import com.weather.alps.facade.HourlyWeather;
import com.weather.util.TwcPreconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An immutable class that holds series data along with related information.
 */
@SuppressWarnings("MagicNumber")
public final class SeriesData {
    /**
     * Provides data type-specific configuration elements
     */
    public enum DataType {
        /**
         * Hourly and daily constants; in TwcTemperaturePlot, ticks feeds setLinesPerDomainLabel
         * and displayCount sets the fixed domain upper bound.
         */
        HOURLY(1, 6, 3),
        DAILY(2, 10, 5);

        /**
         * Number of domain grid lines per label.
         */
        final int ticks;
        /**
         * Upper domain boundary, in x units, of what the plot shows at once.
         */
        final int displayCount;
        /**
         * Both the x offset of the first actual point and the number of padding steps in the below
         * and above series.
         */
        final int unknownCount;

        DataType(int ticks, int displayCount, int unknownCount) {
            this.ticks = ticks;
            this.displayCount = displayCount;
            this.unknownCount = unknownCount;
        }
    }

    /**
     * Filled only from hourly data; the other constructors leave it empty.
     */
    private final List<Date> sunriseSunsetDates;
    /**
     * Null whenever the number of collected icons differs from the number of actual dates.
     */
    private final ImmutableList<Integer> wxIconCodes;

    final DataType dataType;
    /**
     * The daily constructor takes it from the last entry that has a forecast date, and it may be
     * null there. The hourly constructor takes it from the last hour that has a temperature.
     */
    final String timeOffset;
    /**
     * One date per actual point, so a day with both a high and a low appears twice.
     */
    final List<Date> actualDates;
    final XYSeries actualSeries;
    final XYSeries belowSeries;
    final XYSeries aboveSeries;
    final float actualMax;
    final float actualMin;

    /**
     * May return null, as described for wxIconCodes.
     */
    List<Integer> getWxIconCodes() {
        return wxIconCodes;
    }

    public static SeriesData createSeriesDataFromHourly(List<HourlyWeather> hourlyWeathers) {
        return new SeriesData(new HourlyDataList(hourlyWeathers, false));
    }

    /**
     * When reverse is set, the x values of the actual and below series are negated; the above
     * series is never negated.
     */
    public static SeriesData createSeriesDataFromDaily(boolean reverse, List<DailyWeather> dailyWeathers) {
        return new SeriesData(new DailyDataList(dailyWeathers, reverse));
    }

    public static SeriesData createSeriesDataFromDaily(List<DailyWeather> dailyWeathers) {
        return new SeriesData(new DailyDataList(dailyWeathers, false));
    }

    private SeriesData(DailyDataList dailyDataList) {
        ImmutableList.Builder wxBuilder = ImmutableList.builder();

        dataType = DataType.DAILY;

        List<Date> dates = new ArrayList<>();
        List<Float> actualData = new ArrayList<>();
        String timeOffset = null;

        // High then low per day, so the series alternates high/low while both are present; a
        // missing value shifts that alternation.
        for (DailyWeather dailyWeather : dailyDataList.dailyWeathers) {
            Date date = dailyWeather.getForecastDate();

            if (date != null) {
                Integer temp = dailyWeather.getHiTemp().value;
                if (temp != null) {
                    dates.add(date);
                    actualData.add(temp.floatValue());
                }

                temp = dailyWeather.getLoTemp().value;
                if (temp != null) {
                    dates.add(date);
                    actualData.add(temp.floatValue());
                }

                // Overwritten for every dated day, so the last one wins.
                timeOffset = dailyWeather.getSunriseTimeOffset();
            }

            // Icons are gathered even for days without a date, so the count can differ from
            // actualDates.
            if (dailyWeather.getDayIcon() != null) {
                wxBuilder.add(dailyWeather.getDayIcon());
            }

            if (dailyWeather.getNightIcon() != null) {
                wxBuilder.add(dailyWeather.getNightIcon());
            }
        }

        final ImmutableList<Integer> iconList = wxBuilder.build();
        this.timeOffset = timeOffset;
        this.actualDates = dates;
        // Example: five days, each with a high, a low, a day icon and a night icon, give 10 dates
        // and 10 icons, and the list is kept. A single missing night icon leaves 9 icons, so the
        // field becomes null.
        this.wxIconCodes = actualDates.size() != iconList.size() ? null : iconList;
        this.sunriseSunsetDates = new ArrayList<>();
        this.actualSeries = calculateActualSeries(dataType.unknownCount, actualData, dailyDataList.reverse);
        // Daily data always takes the daily adjustment of the padding series.
        this.belowSeries = calculateUnknownBelowSeries(dataType.unknownCount, actualData, true, dailyDataList.reverse);
        this.aboveSeries = calculateUnknownAboveSeries(dataType.unknownCount, actualData, true);
        this.actualMax = PlotUtils.getMax(actualData);
        this.actualMin = PlotUtils.getMin(actualData);
    }

    private SeriesData(HourlyDataList hourlyDataList) {
        ImmutableList.Builder wxBuilder = ImmutableList.builder();
        dataType = DataType.HOURLY;

        List<Date> dates = new ArrayList<>();
        List<Date> sunriseSunsetDates = new ArrayList<>();
        List<Float> actualData = new ArrayList<>();
        String timeOffset = null;

        for (HourlyWeather hourlyWeather : hourlyDataList.hourlyWeathers) {
            if (hourlyWeather.hasDateGmt()) {
                // getDateGmtAsTime supplies epoch milliseconds for java.util.Date.
                Date date = new Date(hourlyWeather.getDateGmtAsTime());

                // An hour without a temperature adds no date but can still add a sky icon, which
                // makes wxIconCodes null.
                Integer temp = hourlyWeather.getTemperature().value;
                if (temp != null) {
                    dates.add(date);
                    actualData.add(temp.floatValue());
                    timeOffset = hourlyWeather.getTimeOffset();
                }
            }

            if (hourlyWeather.getSunriseMs() != null) {
                sunriseSunsetDates.add(new Date(hourlyWeather.getSunriseMs()));
            }

            if (hourlyWeather.getSunsetMs() != null) {
                sunriseSunsetDates.add(new Date(hourlyWeather.getSunsetMs()));
            }

            if (hourlyWeather.getSky() != null) {
                wxBuilder.add(hourlyWeather.getSky());
            }
        }

        final ImmutableList<Integer> iconList = wxBuilder.build();
        this.timeOffset = timeOffset;
        this.actualDates = dates;
        this.wxIconCodes = actualDates.size() != iconList.size() ? null : iconList;
        this.sunriseSunsetDates = sunriseSunsetDates;
        this.actualSeries = calculateActualSeries(dataType.unknownCount, actualData, false);
        this.belowSeries = calculateUnknownBelowSeries(dataType.unknownCount, actualData, false, false);
        this.aboveSeries = calculateUnknownAboveSeries(dataType.unknownCount, actualData, false);
        this.actualMax = PlotUtils.getMax(actualData);
        this.actualMin = PlotUtils.getMin(actualData);
    }

    /**
     * Builds a series from explicit dates and values, with no icons or time offset. The daily
     * padding adjustment follows dataType.
     */
    SeriesData(DataType dataType, Collection<Date> dates, List<Float> actualData) {
        this.dataType = dataType;
        this.timeOffset = null;
        // Guava's copyOf throws NullPointerException on a null date.
        this.actualDates = ImmutableList.copyOf(dates);
        this.wxIconCodes = null;
        this.sunriseSunsetDates = new ArrayList<>();
        this.actualSeries = calculateActualSeries(dataType.unknownCount, actualData, false);
        this.belowSeries = calculateUnknownBelowSeries(dataType.unknownCount, actualData, dataType == DataType.DAILY, false);
        this.aboveSeries = calculateUnknownAboveSeries(dataType.unknownCount, actualData, dataType == DataType.DAILY);
        this.actualMax = PlotUtils.getMax(actualData);
        this.actualMin = PlotUtils.getMin(actualData);

        // Runs only after all series are built, so mismatched sizes throw IllegalStateException at
        // the end.
        Preconditions.checkState(dates.size() == actualData.size());
    }

    /**
     * Return the {@link XYSeries} data from the available, actual data.
     */
    public XYSeries getActualSeries() {
        return actualSeries;
    }

    /**
     * Return a list of {@link Date} items representing the
     * set of X values found in {@link #getActualSeries()}
     * The dates are daily dates if the data type is DAILY
     * and hourly otherwise.
     */
    public List<Date> getActualDates() {
        return Collections.unmodifiableList(actualDates);
    }

    /**
     * Returns the x value of the last point in the actual series,
     * which is the max domain boundary.
     *
     * @return the max domain boundary value.
     */
    public int getActualDomainMax() {
        // Needs at least one actual point. Example: 24 hourly points start at x=3 (unknownCount),
        // so this returns 26.
        return actualSeries.getX(actualSeries.size() - 1).intValue();
    }

    /**
     * @return The minimum y value for all actual data
     */
    public float getActualMin() {
        return actualMin;
    }

    /**
     * @return The maximum y value for all actual data
     */
    public float getActualMax() {
        return actualMax;
    }

    /**
     * Return the interleaved series that precedes the actual data.
     */
    public XYSeries getBelowSeries() {
        return belowSeries;
    }

    List<Date> getSunriseSunsetDates() {
        return Collections.unmodifiableList(sunriseSunsetDates);
    }

    /**
     * Generates a sequence of x and y values from the source data using the following
     * pattern:
     *
     * <dl>
     * <dt>x<sub>i</sub></dt>
     * <dd>=  i + offset (i is the element index), negated when reverse is set</dd>
     *
     * <dt>y<sub>i</sub></dt>
     * <dd>=  the value at data[i]</dd>
     * </dl>
     *
     * Which implies that x is incremented by 1 up to a max of data.size() + offset - 1
     */
    static List<Float> getInterleaved(int offset, List<Float> data, boolean reverse) {
        int size = data.size();
        List<Float> interleavedData = new ArrayList<>(size * 2);
        for (int i = 0; i < size; ++i) {
            // Example: offset 3 and data [50, 52] give [3, 50, 4, 52]; with reverse set they give
            // [-3, 50, -4, 52].
            float xValue = reverse ? -1 * (i + offset) : i + offset;
            interleavedData.add(xValue);
            interleavedData.add(data.get(i));
        }
        return interleavedData;
    }

    static XYSeries calculateActualSeries(int offset, List<Float> actualData, boolean reverse) {
        //noinspection MagicConstant
        List<Float> data = getInterleaved(offset, actualData, reverse);
        return new SimpleXYSeries(data, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, "");
    }

    /**
     * Produces offset+1 points at x = 0..offset, all at the first temperature, so the line meets
     * the first actual point at x = offset.
     */
    static XYSeries calculateUnknownBelowSeries(int offset, List<Float> actualData, boolean isDaily, boolean reverse) {
        // Empty data pads at 0.
        final float startTemp = actualData.isEmpty() ? 0 : actualData.get(0);
        // Only a capacity hint; the loop adds offset+1 pairs.
        List<Float> interleavedData = new ArrayList<>(offset * 2);
        for (int i = 0; i <= offset; ++i) {
            interleavedData.add((float) (reverse ? -1 * i : i));
            interleavedData.add(startTemp);
        }

        final int totalSize = interleavedData.size();
        // Only true when offset is at least 4, as with DAILY's 5 (12 entries).
        if (isDaily && totalSize > 8) {
            final float repTemp = actualData.size() > 1 ? actualData.get(1) : 0f;
            // Indices totalSize-3 and totalSize-7 are the y values of points offset-1 and
            // offset-3. Example: offset 5 and data [70, 50, …] give ys 70,70,50,70,50,70, which
            // continues the high/low zigzag.
            interleavedData.set(totalSize - 3, repTemp);
            interleavedData.set(totalSize - 7, repTemp);

            // The extra point at offset+1 lands on the second actual point (x=6, y=50 in the
            // example).
            interleavedData.add((float) (reverse ? -1 * (offset + 1) : offset + 1));
            interleavedData.add(repTemp);
        }
        //noinspection MagicConstant
        return new SimpleXYSeries(interleavedData, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, "");
    }

    /**
     * Produces offset+1 points starting at the x of the last actual point, all at the last
     * temperature. This series has no reverse option.
     */
    static XYSeries calculateUnknownAboveSeries(int offset, List<Float> actualData, boolean isDaily) {
        final float endTemp = actualData.isEmpty() ? 0 : actualData.get(actualData.size() - 1);
        // Equals the last actual x, e.g. 10 values with offset 5 give 14; empty data gives
        // offset-1.
        final int xOffset = actualData.size() + offset - 1;
        List<Float> interleavedData = new ArrayList<>(offset * 2);
        for (int i = 0; i <= offset; ++i) {
            interleavedData.add((float) i + xOffset);
            interleavedData.add(endTemp);
        }

        final int totalSize = interleavedData.size();
        // Same threshold as the below series.
        if (isDaily && totalSize > 8) {
            final float repTemp = actualData.size() > 1 ? actualData.get(actualData.size() - 2) : 0f;
            // Indices 3 and 7 are the y values of points 1 and 3. Example: data ending …, 48, 30
            // gives ys 30,48,30,48,30,30 at x=14..19.
            interleavedData.set(3, repTemp);
            interleavedData.set(7, repTemp);
        }
        //noinspection MagicConstant
        return new SimpleXYSeries(interleavedData, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, "");
    }

    /**
     * Holds an immutable copy of the hourly input for the private constructor.
     */
    private static final class HourlyDataList {
        final ImmutableList<HourlyWeather> hourlyWeathers;
        final boolean reverse;

        HourlyDataList(List<HourlyWeather> hourlyWeathers, boolean reverse) {
            this.hourlyWeathers = ImmutableList.copyOf(TwcPreconditions.checkContainsNoNullElements(hourlyWeathers));
            this.reverse = reverse;
        }
    }

    /**
     * Holds an immutable copy of the daily input plus the reverse flag that the daily constructor
     * passes on.
     */
    private static final class DailyDataList {
        final ImmutableList<DailyWeather> dailyWeathers;
        final boolean reverse;

        DailyDataList(List<DailyWeather> dailyWeathers, boolean reverse) {
            this.dailyWeathers = ImmutableList.copyOf(TwcPreconditions.checkContainsNoNullElements(dailyWeathers));
            this.reverse = reverse;
        }
    }

    @Override
    public String toString() {
        return "SeriesData{" +
                "dataType=" + dataType +
                ", actualDates=" + actualDates +
                ", actualMax=" + actualMax +
                ", actualMin=" + actualMin +
                ", timeOffset='" + timeOffset + '\'' +
                ", wxIconCodes=" + wxIconCodes +
                ", sunriseSunsetDates=" + sunriseSunsetDates +
                ", actualSeries=" + toString(actualSeries) +
                ", belowSeries=" + toString(belowSeries) +
                ", aboveSeries=" + toString(aboveSeries) +
                '}';
    }

    /**
     * Lists every point as (x, y) after the size, for debugging output.
     */
    public static String toString(XYSeries series) {
        StringBuilder str = new StringBuilder("XYSeries{size=").append(series.size()).append(", data={");
        for (int i = 0; i < series.size(); ++i) {
            str.append('(').append(series.getX(i)).append(", ").append(series.getY(i)).append(')');
        }
        return str.append("}}").toString();
    }

    /**
     * Computes (viewWidth + 2·unknownCount) / displayCount. Example: viewWidth 24 with HOURLY
     * gives (24 + 6) / 6 = 5.0.
     */
    static float getViewportCount(int unknownCount, int displayCount, int viewWidth) {
        // The float cast keeps the fraction, so viewWidth 25 gives about 5.17 instead of 5.
        return (viewWidth + (unknownCount * 2)) / (float) displayCount;
    }
}
