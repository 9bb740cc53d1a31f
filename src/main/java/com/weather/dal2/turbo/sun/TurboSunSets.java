/*
 * Parses one JSON document for a location into its record sets and carries metadata about where
 * and when it was fetched. create is the entry point: it parses the string, reads and checks the
 * id, then hands the same root object to each record's createRecord, which finds its own key.
 * Parse and validation failures are logged and yield null instead of propagating. After creation,
 * callers may replace the source with setSourceSet, mark the set expired, and use hasDataFor to
 * test whether it belongs to a location.
 */
package com.weather.dal2.turbo.sun;

import com.weather.dal2.data.RecordSetsSource;
import com.weather.dal2.locations.LocationUtils;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.UnitType;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.parsing.Validation;
import com.weather.util.parsing.ValidationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the sun json string from the data layer and provides the contained records
 * (daily forecast, day part, hourly forecast, observation and alert headline).
 */
public final class TurboSunSets {

    private final DailyForecastSunRecord dailyForecastSunRecord;
    private final DayPartSunRecord dayPartSunRecord;
    private final HourlyForecastSunRecord hourlyForecastSunRecord;
    private final ObservationSunRecord observationSunRecord;
    private final AlertHeadlineSunRecord alertHeadlineSunRecord;
    private final boolean fromStale;
    private final UnitType unitType;
    /**
     * Source of this set; can be replaced with setSourceSet(..).
     */
    private transient volatile RecordSetsSource recordSetsSource;
    private final Long creationTime;
    /**
     * A latitude,longitude
     */
    public final String latLong;

    /**
     * Starts false and changes only through setExpired.
     */
    private boolean expired;

    /**
     * Reads the id and all record sets from the json object.
     * */
    private TurboSunSets(final JSONObject jsonObject, final boolean fromStale, final UnitType unitType,
                final RecordSetsSource recordSetsSource, final Long creationTime) throws ValidationException {
        // An id that is not a string throws ClassCastException at this assignment rather than
        // ValidationException.
        final String id = SunUtils.getNotNullValue(jsonObject, "id");

        // The id doubles as the lat,long key that hasDataFor compares against, so it must at least
        // contain a comma.
        Validation.validateTrue("id", id.contains(","));

        this.latLong = id;
        this.dailyForecastSunRecord = DailyForecastSunRecord.createRecord(jsonObject);
        // The day-part, hourly and observation records are null when their section is absent or,
        // for the first two, rejected by verify, so callers must null-check each getter.
        this.dayPartSunRecord = DayPartSunRecord.createRecord(jsonObject);
        this.hourlyForecastSunRecord = HourlyForecastSunRecord.createRecord(jsonObject);
        this.observationSunRecord = ObservationSunRecord.createRecord(jsonObject);
        this.alertHeadlineSunRecord = AlertHeadlineSunRecord.createRecord(jsonObject);
        this.fromStale = fromStale;
        this.unitType = unitType;
        this.recordSetsSource = recordSetsSource;
        this.creationTime = creationTime;
    }

    /**
     * Returns null and logs an error when the json can't be parsed or validated.
     * */
    public static TurboSunSets create(final String jsonRecord, final boolean fromStale, final UnitType unitType,
                final RecordSetsSource recordSetsSource, final Long creationTime) {
        TurboSunSets sunSets = null;
        try {
            sunSets = new TurboSunSets(new JSONObject(jsonRecord), fromStale, unitType, recordSetsSource, creationTime);
        }catch (JSONException | ValidationException e) {
            LogUtils.e("TurboSunSets", LoggingMetaTags.TWC_DAL_LBS, "TurboSunSets error: isFromStale ?  %s  error message:  %s  jsonRecord:  %s",
                    fromStale, e.getMessage(), jsonRecord);
        }
        return sunSets;
    }

    public void setSourceSet(final RecordSetsSource recSetSource) {
        this.recordSetsSource = recSetSource;
    }

    public DailyForecastSunRecord getDailyForecastSunRecord() {
        return dailyForecastSunRecord;
    }

    public HourlyForecastSunRecord getHourlyForecastSunRecord() {
        return hourlyForecastSunRecord;
    }

    public ObservationSunRecord getObservationSunRecord() {
        return observationSunRecord;
    }

    public AlertHeadlineSunRecord getAlertHeadlineRecord() {
        return alertHeadlineSunRecord;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public RecordSetsSource getRecordSetsSource() {
        return recordSetsSource;
    }

    public boolean hasDataFor(final SavedLocation savedLocation) {
        return hasDataFor(savedLocation.getLat(), savedLocation.getLng());
    }

    public boolean hasDataFor(final double lat, final double lng) {
        // Exact string equality with LocationUtils.formatLatLong(lat, lng, 2), so an id with any
        // other formatting never matches, even for the same point.
        return latLong.equals(LocationUtils.formatLatLong(lat, lng, 2));
    }

    public void setExpired(final boolean expired) {
        this.expired = expired;
    }

    public boolean isExpired() {
        return expired;
    }
}
