/*
 * Holds one day or night half of a day-part forecast as parallel columns. Each JSON array under
 * the half's object becomes a list, and the same index across all lists describes one period.
 * createRecord pulls the "day" or "night" object from its parent, builds the lists through
 * SunUtils.getList, and keeps the record only if verify finds every list as long as dayPartName.
 * Callers then walk indexes 0 to count()-1 and call getDayNight, which copies that index of every
 * list into a SunDayNight. Missing arrays become empty lists, so they pass verify only when
 * dayPartName is empty too.
 */
package com.weather.dal2.turbo.sun;

import java.util.List;

import org.json.JSONObject;

public final class DayNightSunRecord {
    /**
     * Sets count() and the length every other list must have for verify to accept the record;
     * entries may be null where the JSON held null.
     */
    private final List<String> dayPartName;
    private final List<Number> precipPct;
    private final List<Number> precipAmt;
    private final List<String> precipType;
    private final List<Number> temperature;
    private final List<Number> uvIndex;
    private final List<String> uvDescription;
    private final List<Number> icon;
    private final List<Number> iconExtended;
    private final List<String> phrase;
    private final List<String> narrative;
    private final List<Number> cloudPct;
    private final List<String> windDirCompass;
    private final List<Number> windDirDegrees;
    private final List<Number> windSpeed;
    private final List<Number> humidityPct;
    private final List<String> qualifier;
    private final List<String> snowRange;
    private final List<Number> thunderEnum;
    private final List<String> thunderEnumPhrase;

    /**
     * Maps each half to the key createRecord looks up in the parent object: DAY reads "day" and
     * NIGHT reads "night".
     */
    enum DayNightEnum {
        DAY("day"),
        NIGHT("night");

        private final String dayNight;

        DayNightEnum(String s) {
            dayNight = s;
        }

        public String getDayPart() {
            return dayNight;
        }
    }

    /**
     * One period taken out of the parallel lists, as a snapshot of a single index, so later reads
     * need no index. Numbers keep the JSON's own numeric type until a getter converts them.
     */
    public static final class SunDayNight {
        private final String dayPartName;
        private final String precipType;
        private final String uvDescription;
        private final String phrase;
        private final String narrative;
        private final String windDirCompass;
        private final String qualifier;
        private final String snowRange;
        private final String thunderEnumPhrase;

        private final Number windDirDegrees;
        private final Number windSpeed;
        private final Number humidityPct;
        private final Number cloudPct;
        private final Number icon;
        private final Number iconExtended;
        private final Number temperature;
        private final Number uvIndex;
        private final Number precipPct;  // unit: %
        private final Number precipAmt;
        private final Number thunderEnum;

        /**
         * index must be in 0..count()-1, or List.get throws IndexOutOfBoundsException. verify
         * checks only list lengths, so an entry of the wrong JSON type, such as a number in a
         * string column, throws ClassCastException at its assignment here; null entries pass
         * through as null.
         */
        SunDayNight(final DayNightSunRecord dayNightSunRecord, final int index) {
            this.dayPartName = dayNightSunRecord.dayPartName.get(index);
            this.precipType = dayNightSunRecord.precipType.get(index);
            this.uvDescription = dayNightSunRecord.uvDescription.get(index);
            this.phrase = dayNightSunRecord.phrase.get(index);
            this.narrative = dayNightSunRecord.narrative.get(index);
            this.windDirCompass = dayNightSunRecord.windDirCompass.get(index);
            this.qualifier = dayNightSunRecord.qualifier.get(index);
            this.snowRange = dayNightSunRecord.snowRange.get(index);
            this.thunderEnumPhrase = dayNightSunRecord.thunderEnumPhrase.get(index);
            this.windDirDegrees = dayNightSunRecord.windDirDegrees.get(index);
            this.windSpeed = dayNightSunRecord.windSpeed.get(index);
            this.humidityPct = dayNightSunRecord.humidityPct.get(index);
            this.cloudPct = dayNightSunRecord.cloudPct.get(index);
            this.icon = dayNightSunRecord.icon.get(index);
            this.iconExtended = dayNightSunRecord.iconExtended.get(index);
            this.temperature = dayNightSunRecord.temperature.get(index);
            this.uvIndex = dayNightSunRecord.uvIndex.get(index);
            this.precipPct = dayNightSunRecord.precipPct.get(index);
            this.precipAmt = dayNightSunRecord.precipAmt.get(index);
            this.thunderEnum = dayNightSunRecord.thunderEnum.get(index);
        }

        public String getDayPartName() {
            return dayPartName;
        }

        /**
         * @return unit percentage %
         */
        public Integer getPrecipPct() {
            // Null when the entry was missing or JSON null; otherwise intValue() truncates, so
            // 41.8 gives 41.
            return SunUtils.getInt(precipPct);
        }

        public String getPrecipType() {
            return precipType;
        }

        public Integer getTemperature() {
            return SunUtils.getInt(temperature);
        }

        public Integer getIcon() {
            return SunUtils.getInt(icon);
        }

        public String getPhrase() {
            return phrase;
        }

        public String getNarrative() {
            return narrative;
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

        public Integer getThunderEnum() {
            return SunUtils.getInt(thunderEnum);
        }

    }

    /**
     * Each key is read with optJSONArray, so an absent key or a non-array value gives an empty
     * list rather than an exception; a missing column only shows up later, in verify.
     */
    private DayNightSunRecord(final JSONObject dayNightObj) {
        this.dayPartName = SunUtils.getList(dayNightObj.optJSONArray("dayPartName"));
        this.precipPct = SunUtils.getList(dayNightObj.optJSONArray("precipPct"));
        this.precipAmt = SunUtils.getList(dayNightObj.optJSONArray("precipAmt"));
        this.precipType = SunUtils.getList(dayNightObj.optJSONArray("precipType"));
        this.temperature = SunUtils.getList(dayNightObj.optJSONArray("temperature"));
        this.uvIndex = SunUtils.getList(dayNightObj.optJSONArray("uvIndex"));
        this.uvDescription = SunUtils.getList(dayNightObj.optJSONArray("uvDescription"));
        this.icon = SunUtils.getList(dayNightObj.optJSONArray("icon"));
        this.iconExtended = SunUtils.getList(dayNightObj.optJSONArray("iconExtended"));
        this.phrase = SunUtils.getList(dayNightObj.optJSONArray("phrase"));
        this.narrative = SunUtils.getList(dayNightObj.optJSONArray("narrative"));
        this.cloudPct = SunUtils.getList(dayNightObj.optJSONArray("cloudPct"));
        this.windDirCompass = SunUtils.getList(dayNightObj.optJSONArray("windDirCompass"));
        this.windDirDegrees = SunUtils.getList(dayNightObj.optJSONArray("windDirDegrees"));
        this.windSpeed = SunUtils.getList(dayNightObj.optJSONArray("windSpeed"));
        this.humidityPct = SunUtils.getList(dayNightObj.optJSONArray("humidityPct"));
        this.qualifier = SunUtils.getList(dayNightObj.optJSONArray("qualifier"));
        this.snowRange = SunUtils.getList(dayNightObj.optJSONArray("snowRange"));
        this.thunderEnum = SunUtils.getList(dayNightObj.optJSONArray("thunderEnum"));
        this.thunderEnumPhrase = SunUtils.getList(dayNightObj.optJSONArray("thunderEnumPhrase"));
    }

    /**
     * Uses dayPartName as the row count; verify holds every other list to this length.
     */
    public int count() {
        return this.dayPartName.size();
    }

    /**
     * Returns null when the parent has nothing, or JSON null, under the half's key, or when verify
     * fails, so callers must treat each half as optional. A non-object value under the key throws
     * ClassCastException at the lookup, because getOptValue's unchecked cast is only checked at
     * this assignment.
     */
    static DayNightSunRecord createRecord(final JSONObject daysDayPart, final DayNightEnum dayOrNight) {
        DayNightSunRecord record = null;
        JSONObject possibleDayNightSubSection = SunUtils.getOptValue(daysDayPart, dayOrNight.getDayPart());
        if (possibleDayNightSubSection != null) {
            final DayNightSunRecord tempRecord = new DayNightSunRecord(possibleDayNightSubSection);
            if (tempRecord.verify()) {
                record = tempRecord;
            }
        }
        return record;
    }

    /**
     * Example: with three dayPartName entries, either a narrative array of two entries or a
     * missing snowRange array, which gives an empty list, makes this false. Element types are not
     * checked.
     */
    boolean verify() {
        return SunUtils.areAllListExpectedSize(count(), dayPartName, precipPct, precipAmt, precipType, temperature,
                uvIndex, uvDescription, icon, iconExtended, phrase, narrative, cloudPct, windDirCompass,
                windDirDegrees, windSpeed, humidityPct, qualifier, snowRange, thunderEnum, thunderEnumPhrase);
    }

    /**
     * Builds a new SunDayNight on every call; nothing is cached.
     */
    public SunDayNight getDayNight(final int index) {
        return new SunDayNight(this, index);
    }
}
