/*
 * Reads the hourly forecast from the root's "vt1hourlyforecast" object into parallel lists, one
 * per JSON array, where a single index across every list is one forecast hour. createRecord builds
 * the lists and keeps the record only if verify passes. Callers then use count() and
 * getHourlyForecast to read each hour as a SunHourlyForecast. processTime is turned into
 * DateISO8601 values up front, while the other columns keep raw JSON values until they are read.
 */
package com.weather.dal2.turbo.sun;

import com.weather.util.date.DateISO8601;

import java.util.List;

import org.json.JSONObject;

/**
 * A record of the sun json input field.  object children are lists so for a given
 * index _i_, <component>.get(i) will retrieve the value of the attribute.
 * */
public final class HourlyForecastSunRecord {

    private final List<Number> temperature;
    private final List<Number> severity;
    private final List<Number> precipPct;
    private final List<String> precipType;
    private final List<Number> uvIndex;
    private final List<Number> icon;
    private final List<String> windDirCompass;
    private final List<Number> windDirDegrees;
    private final List<Number> windSpeed;
    private final List<String> phrase;
    private final List<String> dayInd;
    /**
     * Built by getISODateList, so every entry is a DateISO8601 and none is null; its length is the
     * row count that all other lists must match.
     */
    private final List<DateISO8601> processTime;



    /**
     * optJSONArray yields null for an absent or non-array key, and getList and getISODateList turn
     * that null into an empty list.
     */
    private HourlyForecastSunRecord(final JSONObject jsonObject) {
        this.temperature = SunUtils.getList(jsonObject.optJSONArray("temperature"));
        this.severity = SunUtils.getList(jsonObject.optJSONArray("severity"));
        this.precipPct = SunUtils.getList(jsonObject.optJSONArray("precipPct"));
        this.precipType = SunUtils.getList(jsonObject.optJSONArray("precipType"));
        this.uvIndex = SunUtils.getList(jsonObject.optJSONArray("uvIndex"));
        this.icon = SunUtils.getList(jsonObject.optJSONArray("icon"));
        this.windDirCompass = SunUtils.getList(jsonObject.optJSONArray("windDirCompass"));
        this.windDirDegrees = SunUtils.getList(jsonObject.optJSONArray("windDirDegrees"));
        this.windSpeed = SunUtils.getList(jsonObject.optJSONArray("windSpeed"));
        this.phrase = SunUtils.getList(jsonObject.optJSONArray("phrase"));
        this.dayInd = SunUtils.getList(jsonObject.optJSONArray("dayInd"));
        this.processTime = SunUtils.getISODateList(jsonObject.optJSONArray("processTime"));
    }

    /**
     * Counts rows by processTime rather than by any other column.
     */
    public int count() {
        return this.processTime.size();
    }

    /**
     * Allocates a new snapshot on each call; index must be in 0..count()-1.
     */
    public SunHourlyForecast getHourlyForecast(final int index) {
        return new SunHourlyForecast(this, index);
    }

    /**
     * This class is simply a cache of the values returned by
     * get<component>(index).  One should be careful around memory usage when using
     * this class.
     */
    public static final class SunHourlyForecast {
        private final Number temperature;

        /** unit is percent % */
        private final Number precipPct;
        private final String precipType;

        private final Number icon;
        private final String windDirCompass;

        /** unit is degrees */
        private final Number windDirDegrees;

        private final Number windSpeed;

        private final String phrase;
        private final String dayInd;

        private final Number uvIndex;

        private final Number severity;

        private final DateISO8601 processTime;

        /**
         * index must be in 0..count()-1. Element types are not checked when the lists are built;
         * verify checks the numeric lists, so a string-list value of the wrong type throws
         * ClassCastException at the matching assignment here. Any entry except processTime may be null.
         */
        public SunHourlyForecast(final HourlyForecastSunRecord hourlyRecord, final int index) {
            this.precipType = hourlyRecord.precipType.get(index);
            this.windDirCompass = hourlyRecord.windDirCompass.get(index);
            this.phrase = hourlyRecord.phrase.get(index);
            this.dayInd = hourlyRecord.dayInd.get(index);

            this.temperature = hourlyRecord.temperature.get(index);
            this.precipPct = hourlyRecord.precipPct.get(index);
            this.uvIndex = hourlyRecord.uvIndex.get(index);
            this.icon = hourlyRecord.icon.get(index);
            this.windDirDegrees = hourlyRecord.windDirDegrees.get(index);
            this.windSpeed = hourlyRecord.windSpeed.get(index);
            this.severity = hourlyRecord.severity.get(index);
            this.processTime = hourlyRecord.processTime.get(index);
        }

        public DateISO8601 getProcessTime() {
            return processTime;
        }

        public Integer getTemperature() {
            // Null when the hour's entry was missing or JSON null; a fractional value is truncated
            // by intValue(), so 21.6 becomes 21.
            return SunUtils.getInt(temperature);
        }

        /**
         * @return percentage%
         */
        public Integer getPrecipPct() {
            return SunUtils.getInt(precipPct);
        }

        public String getPrecipType() {
            return precipType;
        }

        public Integer getWeatherIcon() {
            return SunUtils.getInt(icon);
        }

        public String getWindDirCompass() {
            return windDirCompass;
        }

        public Integer getWindDirDegrees() {
            return SunUtils.getInt(windDirDegrees);
        }

        public Integer getWindSpeed() {
            return SunUtils.getInt(windSpeed);
        }

        public String getHourlyPhrase() {
            return phrase;
        }

        public String getDayIndicator() {
            return dayInd;
        }
    }

    /**
     * Returns null when "vt1hourlyforecast" is absent, JSON null, or fails verify; a non-object
     * value under that key throws ClassCastException at the lookup.
     */
    static HourlyForecastSunRecord createRecord(final JSONObject vt1HourlyForecast) {
        HourlyForecastSunRecord record = null;

        final JSONObject jsonObject = SunUtils.getOptValue(vt1HourlyForecast, "vt1hourlyforecast");
        if (jsonObject != null) {
            final HourlyForecastSunRecord tempHourlyRecord = new HourlyForecastSunRecord(jsonObject);
            if (tempHourlyRecord.verify()) {
                record = tempHourlyRecord;
            }

        }
        return record;
    }

    boolean verify() {

        final int count = count();

        // Every list must be exactly count() long. With a missing processTime array the count is
        // 0, so every other array must be missing or empty too.
        if (SunUtils.areAllListExpectedSize(count, processTime, temperature, precipPct,
                precipType, uvIndex, icon, windDirCompass, windDirDegrees, windSpeed, phrase, dayInd,
                severity)) {

            // getList adds elements through an unchecked cast, so a string in a numeric column is
            // only caught when it is read as a Number. Assigning each entry to value forces that
            // check for the seven numeric columns, and any ClassCastException turns into a false
            // result. The string columns are not checked here.
            try {
                for (int i = 0; i < count; ++i) {
                    Number value = temperature.get(i);
                    value = precipPct.get(i);
                    value = uvIndex.get(i);
                    value = icon.get(i);
                    value = windDirDegrees.get(i);
                    value = windSpeed.get(i);
                    value = severity.get(i);
                    processTime.get(i);
                }
            } catch (ClassCastException e) {
                return false;
            }
            return true;
        }
        return false;
    }

}
