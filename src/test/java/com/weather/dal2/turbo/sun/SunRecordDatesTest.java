/*
 * Checks how the sun records parse ISO times. An observation time keeps its own offset string
 * while its date converts to the right instant. In the hourly arrays, a null time gives a null
 * date.
 */
package com.weather.dal2.turbo.sun;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SunRecordDatesTest {
    @Test
    public void recordsReadIsoTimesWithTheirOffsetAndMissingOnesAsInvalid() throws Exception {
        final ObservationSunRecord observation = ObservationSunRecord.createRecord(
                new JSONObject("{\"vt1observation\":{\"observationTime\":\"2018-08-07T15:00:00-0400\",\"icon\":32}}"));
        // 15:00 at offset -0400 is 19:00 UTC.
        assertEquals(Instant.parse("2018-08-07T19:00:00Z").toEpochMilli(), observation.getObservationTime().getDate().getTime());
        assertEquals("-0400", observation.getObservationTime().getTimeOffset());

        final JSONObject arrays = new JSONObject("{\"processTime\":[\"2018-08-07T16:00:00+05:30\",null]}");
        // Every other hourly field gets two nulls so all arrays match processTime's length of two.
        for (String name : new String[] {"temperature", "severity", "precipPct", "precipType", "uvIndex", "icon",
                "windDirCompass", "windDirDegrees", "windSpeed", "phrase", "dayInd"}) {
            arrays.put(name, new JSONArray("[null,null]"));
        }
        final HourlyForecastSunRecord hourly = HourlyForecastSunRecord.createRecord(new JSONObject().put("vt1hourlyforecast", arrays));
        assertEquals(2, hourly.count());
        // 16:00 at +05:30 is 10:30 UTC.
        assertEquals(Instant.parse("2018-08-07T10:30:00Z").toEpochMilli(),
                hourly.getHourlyForecast(0).getProcessTime().getDate().getTime());
        assertNull(hourly.getHourlyForecast(1).getProcessTime().getDate());
    }
}
