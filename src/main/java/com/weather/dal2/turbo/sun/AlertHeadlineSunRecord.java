package com.weather.dal2.turbo.sun;

import com.weather.util.date.DateISO8601;

import java.util.List;

import org.json.JSONObject;

/**
 * A record of "vt1alerts", the headlines of the alerts in effect: parallel lists, one entry an
 * alert.
 */
public final class AlertHeadlineSunRecord {

    private final List<String> headlineText;
    private final List<String> eventDescription;
    private final List<Number> severityCode;
    private final List<DateISO8601> expireTime;

    private AlertHeadlineSunRecord(final JSONObject jsonObject) {
        this.headlineText = SunUtils.getList(jsonObject.optJSONArray("headlineText"));
        this.eventDescription = SunUtils.getList(jsonObject.optJSONArray("eventDescription"));
        this.severityCode = SunUtils.getList(jsonObject.optJSONArray("severityCode"));
        this.expireTime = SunUtils.getISODateList(jsonObject.optJSONArray("expireTime"));
    }

    /**
     * Returns null when "vt1alerts" is missing or JSON null, or when its lists differ in length.
     */
    static AlertHeadlineSunRecord createRecord(final JSONObject root) {
        final JSONObject jsonObject = SunUtils.getOptValue(root, "vt1alerts");
        if (jsonObject == null) {
            return null;
        }
        final AlertHeadlineSunRecord record = new AlertHeadlineSunRecord(jsonObject);
        return SunUtils.areAllListExpectedSize(record.count(), record.eventDescription, record.severityCode, record.expireTime)
                ? record : null;
    }

    /**
     * The number of alerts: the length of headlineText.
     */
    public int count() {
        return headlineText.size();
    }

    public String getHeadlineText(final int index) {
        return headlineText.get(index);
    }

    public String getEventDescription(final int index) {
        return eventDescription.get(index);
    }

    public Integer getSeverityCode(final int index) {
        return SunUtils.getInt(severityCode.get(index));
    }

    public DateISO8601 getExpireTime(final int index) {
        return expireTime.get(index);
    }
}
