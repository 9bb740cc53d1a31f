/*
 * Checks ISO 8601 parsing in DateISO8601, plus formatting and comparisons at a given offset in
 * TwcDateFormatter and DateUtils. The default locale and time zone are saved and restored after
 * each test, since the formatting test sets them to US and Tokyo. AUG_7_1900_UTC is 19:00 UTC on 7
 * August 2018.
 */
package com.weather.util.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateISO8601Test {
    private static final long AUG_7_1900_UTC = Instant.parse("2018-08-07T19:00:00Z").toEpochMilli();
    private final Locale locale = Locale.getDefault();
    private final TimeZone timeZone = TimeZone.getDefault();

    @After
    public void restoreDefaults() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void parsesFractionsColonOffsetsUtcAndMissingSeconds() {
        // 20:30:00.250 at +01:30 is 19:00:00.250 UTC, which is 250 ms past the base instant.
        assertEquals(AUG_7_1900_UTC + 250, new DateISO8601("2018-08-07T20:30:00.250+01:30").getDate().getTime());
        assertEquals(AUG_7_1900_UTC, new DateISO8601("2018-08-07T19:00Z").getDate().getTime());
        // A time with no offset reports its offset as +00:00.
        assertEquals("+00:00", new DateISO8601("2018-08-07T19:00:00").getTimeOffset());
    }

    @Test
    public void missingOrUnreadableTextGivesAnInvalidDate() {
        for (DateISO8601 invalid : new DateISO8601[] {new DateISO8601(), new DateISO8601("yesterday"),
                new DateISO8601("2018-13-07T15:00:00-0400"), new DateISO8601("2018-08-07")}) {
            assertNull(invalid.toString(), invalid.getDate());
            assertNull(invalid.toString(), invalid.getTimeOffset());
        }
    }

    @Test
    public void formatsAtThePlaceOfTheOffset() {
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        final Date date = new Date(Instant.parse("2018-08-07T03:30:00Z").toEpochMilli());

        // 03:30 UTC is 22:30 on 6 August at -5 but 05:30 on 7 August at +2, so the dates differ.
        assertEquals("20180806", TwcDateFormatter.formatyyyyMMdd(date, "-5"));
        assertEquals("20180807", TwcDateFormatter.formatyyyyMMdd(date, "+2"));
        assertEquals("22:30", TwcDateFormatter.formatHHmm(date, "-05:00"));
        assertEquals("11:30 PM", TwcDateFormatter.formathmma(date, "-0400"));
        // A null offset falls back to the default zone: Tokyo, at UTC+9, gives 12:30.
        assertEquals("12:30", TwcDateFormatter.formatHHmm(date, null));
        assertEquals("Mon", DateUtils.getAbvDay(date, "-5"));
        // An empty offset also uses Tokyo, where it is already Tuesday.
        assertEquals("Tue", DateUtils.getAbvDay(date, ""));
    }

    @Test
    public void sameDayAndWithinHourFollowTheZoneAndTheHourBounds() {
        final long late = Instant.parse("2018-08-07T03:30:00Z").toEpochMilli();
        final long evening = Instant.parse("2018-08-06T23:00:00Z").toEpochMilli();
        // At GMT-5 the times are 22:30 and 18:00 on 6 August; in GMT they fall on 7 and 6 August.
        assertTrue(DateUtils.isSameDay(TimeZone.getTimeZone("GMT-5"), late, evening));
        assertFalse(DateUtils.isSameDay(TimeZone.getTimeZone("GMT"), late, evening));

        final long hour = TimeUnit.HOURS.toMillis(1);
        assertTrue(DateUtils.isTimeWithinHour(evening, evening));
        // The window runs from the first time up to, but not including, one hour later; earlier
        // times fall outside it.
        assertTrue(DateUtils.isTimeWithinHour(evening, evening + hour - 1));
        assertFalse(DateUtils.isTimeWithinHour(evening, evening + hour));
        assertFalse(DateUtils.isTimeWithinHour(evening, evening - 1));
    }
}
