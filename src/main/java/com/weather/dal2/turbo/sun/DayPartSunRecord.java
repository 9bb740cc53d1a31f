/*
 * Pairs the day and night halves found under the root's "vt1daypart" object. createRecord returns
 * null when that object is absent or JSON null; otherwise it builds both halves, and either one
 * may be null.
 */
package com.weather.dal2.turbo.sun;

import org.json.JSONObject;

public final class DayPartSunRecord {

    private final DayNightSunRecord day;
    private final DayNightSunRecord night;

    private DayPartSunRecord(JSONObject jsonObject) {
        this.day = DayNightSunRecord.createRecord(jsonObject, DayNightSunRecord.DayNightEnum.DAY);
        this.night = DayNightSunRecord.createRecord(jsonObject, DayNightSunRecord.DayNightEnum.NIGHT);
    }

    static DayPartSunRecord createRecord(final JSONObject daypart) {
        DayPartSunRecord checkedDayPartSunRecord = null;
        final JSONObject dayPartOptJsonObj = SunUtils.getOptValue(daypart, "vt1daypart");

        if (dayPartOptJsonObj != null) {
            final DayPartSunRecord tempDayPartSunRecord = new DayPartSunRecord(dayPartOptJsonObj);

            if (tempDayPartSunRecord.verify()) {
                checkedDayPartSunRecord = tempDayPartSunRecord;
            }
        }
        return checkedDayPartSunRecord;
    }

    /**
     * A null half counts as valid, so a day part with only a night half, or with neither half, is
     * still accepted.
     */
    boolean verify() {
        return ((day == null) || (day != null && day.verify())) && ((night == null) || (night != null && night.verify()));
    }
}
