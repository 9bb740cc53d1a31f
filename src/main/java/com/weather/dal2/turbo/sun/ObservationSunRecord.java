/*
 * Reads the current-conditions object under the root's "vt1observation" key into single fields,
 * one per JSON key. Unlike the list-based records there are no lists and no verify step:
 * createRecord returns null only when that object is absent or JSON null. Getters convert raw
 * numbers on demand through SunUtils and return null for absent values. The icon is the exception:
 * it falls back to UNKNOWN_WEATHER_ICON_CODE.
 */
package com.weather.dal2.turbo.sun;

import com.weather.util.date.DateISO8601;

import java.math.BigDecimal;

import org.json.JSONObject;

public final class ObservationSunRecord {

    /**
     * Substituted by the constructor when the observation has no icon or a JSON null icon, so the
     * stored icon is never null.
     */
    public static final Integer UNKNOWN_WEATHER_ICON_CODE = 44;

    private final Number altimeter;
    private final Number dewPoint;
    private final Number humidity;
    private final Number feelsLike;
    private final Integer icon;
    private final DateISO8601 observationTime;
    private final Number temperature;
    private final Number temperatureMaxSince7am;
    private final String obsQualifierCode;
    private final Number obsQualifierSeverity;
    private final String phrase;
    private final Number precip24Hour;
    private final Number snowDepth;
    private final Number gust;
    private final Number windDirDegrees;
    private final String windDirCompass;
    private final Number visibility;
    private final Number uvIndex;
    private final String uvDescription;
    private final Number windSpeed;

    private ObservationSunRecord(final JSONObject vt1Observation) {
        // Absent, JSON null or non-string times become a no-argument DateISO8601 instead of null
        // or an exception.
        observationTime = SunUtils.getISODate(vt1Observation, "observationTime");
        // Each explicit cast throws ClassCastException when the key holds another JSON type, for
        // example a string temperature; absent keys and JSON null give null.
        altimeter = (Number) SunUtils.getOptValue(vt1Observation, "altimeter");
        dewPoint = (Number) SunUtils.getOptValue(vt1Observation, "dewPoint");
        feelsLike = (Number) SunUtils.getOptValue(vt1Observation, "feelsLike");
        gust = (Number) SunUtils.getOptValue(vt1Observation, "gust");
        humidity = (Number) SunUtils.getOptValue(vt1Observation, "humidity");
        obsQualifierCode = (String) SunUtils.getOptValue(vt1Observation, "obsQualifierCode");
        obsQualifierSeverity = (Number) SunUtils.getOptValue(vt1Observation, "obsQualifierSeverity");
        phrase = (String) SunUtils.getOptValue(vt1Observation, "phrase");
        precip24Hour = (Number) SunUtils.getOptValue(vt1Observation, "precip24Hour");
        snowDepth = (Number) SunUtils.getOptValue(vt1Observation, "snowDepth");
        temperature = (Number) SunUtils.getOptValue(vt1Observation, "temperature");
        temperatureMaxSince7am = (Number) SunUtils.getOptValue(vt1Observation, "temperatureMaxSince7am");
        uvIndex = (Number) SunUtils.getOptValue(vt1Observation, "uvIndex");
        uvDescription = (String) SunUtils.getOptValue(vt1Observation, "uvDescription");
        windSpeed = (Number) SunUtils.getOptValue(vt1Observation, "windSpeed");
        windDirCompass = (String) SunUtils.getOptValue(vt1Observation, "windDirCompass");
        windDirDegrees = (Number) SunUtils.getOptValue(vt1Observation, "windDirDegrees");
        visibility = (Number) SunUtils.getOptValue(vt1Observation, "visibility");
        // Cast to Integer, not Number, so an icon parsed as any other numeric type, such as a Long
        // or a decimal, throws ClassCastException.
        final Integer opticon = (Integer) SunUtils.getOptValue(vt1Observation, "icon");
        icon = (opticon == null) ? UNKNOWN_WEATHER_ICON_CODE : opticon;
    }

    static ObservationSunRecord createRecord(final JSONObject vt1Observation) {
        ObservationSunRecord observationSunRecord = null;
        final JSONObject jsonObject = SunUtils.getOptValue(vt1Observation, "vt1observation");
        if (jsonObject != null) {
            observationSunRecord = new ObservationSunRecord(jsonObject);
        }
        return observationSunRecord;
    }

    /**
     * Widened with doubleValue(); null when the altimeter was absent.
     */
    public Double getAltimeter() {
        return SunUtils.getDouble(altimeter);
    }

    public Integer getDewPoint() {
        return SunUtils.getInt(dewPoint);
    }

    public Integer getFeelsLike() {
        return SunUtils.getInt(feelsLike);
    }

    public Integer getHumidity() {
        return SunUtils.getInt(humidity);
    }

    /**
     * Unboxing cannot meet null because the constructor replaces a missing icon with
     * UNKNOWN_WEATHER_ICON_CODE.
     */
    public int getIcon() {
        return icon;
    }

    public DateISO8601 getObservationTime() {
        return observationTime;
    }

    public String getObsQualifierCode() {
        return obsQualifierCode;
    }

    public String getPhrase() {
        return phrase;
    }

    public Integer getTemperature() {
        return SunUtils.getInt(temperature);
    }

    public Integer getUvIndex() {
        return SunUtils.getInt(uvIndex);
    }

    public String getUvDescription() {
        return uvDescription;
    }

    /**
     * Goes through doubleValue() and BigDecimal.valueOf, so the result takes the double's shortest
     * decimal form: 0.1 gives 0.1, and an integer 10 gives 10.0.
     */
    public BigDecimal getVisibility() {
        return SunUtils.getBigDecimal(visibility);
    }

    public Integer getWindSpeed() {
        return SunUtils.getInt(windSpeed);
    }

    public String getWindDirCompass() {
        return windDirCompass;
    }

    public Integer getWindDirDegrees() {
        return SunUtils.getInt(windDirDegrees);
    }
}
