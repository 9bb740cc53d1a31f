package com.weather.dal2.turbo.sun;

import com.weather.util.date.DateISO8601;

import java.util.List;

import org.json.JSONObject;

/**
 * A record of "vt1dailyforecast": parallel lists, one entry a day, so for a given index _i_,
 * <component>.get(i) is that day's value. The "day" and "night" objects hold the halves of each day,
 * read as {@link DayNightSunRecord}s with the same number of entries.
 */
public final class DailyForecastSunRecord {

    private final List<DateISO8601> validDate;
    private final List<DateISO8601> sunrise;
    private final List<DateISO8601> sunset;
    private final List<Number> temperatureMax;
    private final List<Number> temperatureMin;
    private final List<String> narrative;
    private final DayNightSunRecord day;
    private final DayNightSunRecord night;

    private DailyForecastSunRecord(final JSONObject jsonObject) {
        this.validDate = SunUtils.getISODateList(jsonObject.optJSONArray("validDate"));
        this.sunrise = SunUtils.getISODateList(jsonObject.optJSONArray("sunrise"));
        this.sunset = SunUtils.getISODateList(jsonObject.optJSONArray("sunset"));
        this.temperatureMax = SunUtils.getList(jsonObject.optJSONArray("temperatureMax"));
        this.temperatureMin = SunUtils.getList(jsonObject.optJSONArray("temperatureMin"));
        this.narrative = SunUtils.getList(jsonObject.optJSONArray("narrative"));
        this.day = DayNightSunRecord.createRecord(jsonObject, DayNightSunRecord.DayNightEnum.DAY);
        this.night = DayNightSunRecord.createRecord(jsonObject, DayNightSunRecord.DayNightEnum.NIGHT);
    }

    /**
     * Returns null when "vt1dailyforecast" is missing or JSON null, or when verify rejects it.
     */
    static DailyForecastSunRecord createRecord(final JSONObject root) {
        DailyForecastSunRecord record = null;
        final JSONObject jsonObject = SunUtils.getOptValue(root, "vt1dailyforecast");
        if (jsonObject != null) {
            final DailyForecastSunRecord tempRecord = new DailyForecastSunRecord(jsonObject);
            if (tempRecord.verify()) {
                record = tempRecord;
            }
        }
        return record;
    }

    /**
     * All lists, and both halves, must have count() entries.
     */
    boolean verify() {
        final int count = count();
        return day != null && night != null && day.count() == count && night.count() == count
                && SunUtils.areAllListExpectedSize(count, sunrise, sunset, temperatureMax, temperatureMin, narrative);
    }

    /**
     * The number of days: the length of validDate.
     */
    public int count() {
        return validDate.size();
    }

    /**
     * index must be in 0..count()-1.
     */
    public SunDailyForecast getDailyForecast(final int index) {
        return new SunDailyForecast(this, index);
    }

    /**
     * The values of one day. A wrong JSON type throws ClassCastException here, as in the siblings.
     */
    public static final class SunDailyForecast {
        private final DateISO8601 validDate;
        private final DateISO8601 sunrise;
        private final DateISO8601 sunset;
        private final Number temperatureMax;
        private final Number temperatureMin;
        private final String narrative;
        private final DayNightSunRecord.SunDayNight day;
        private final DayNightSunRecord.SunDayNight night;

        SunDailyForecast(final DailyForecastSunRecord record, final int index) {
            this.validDate = record.validDate.get(index);
            this.sunrise = record.sunrise.get(index);
            this.sunset = record.sunset.get(index);
            this.temperatureMax = record.temperatureMax.get(index);
            this.temperatureMin = record.temperatureMin.get(index);
            this.narrative = record.narrative.get(index);
            this.day = record.day.getDayNight(index);
            this.night = record.night.getDayNight(index);
        }

        public DateISO8601 getValidDate() {
            return validDate;
        }

        public DateISO8601 getSunrise() {
            return sunrise;
        }

        public DateISO8601 getSunset() {
            return sunset;
        }

        /**
         * Null when the day is over (today's maximum late in the day).
         */
        public Integer getTemperatureMax() {
            return SunUtils.getInt(temperatureMax);
        }

        public Integer getTemperatureMin() {
            return SunUtils.getInt(temperatureMin);
        }

        public String getNarrative() {
            return narrative;
        }

        public DayNightSunRecord.SunDayNight getDay() {
            return day;
        }

        public DayNightSunRecord.SunDayNight getNight() {
            return night;
        }
    }
}
