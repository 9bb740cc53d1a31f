package com.weather.util.time;

import java.util.Calendar;

/**
 * A time of day, without a date.
 */
public final class TimeOfDay {
    private final int hours;
    private final int minutes;

    private TimeOfDay(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
    }

    /** @return a builder set to the time of day of calendar, in the calendar's zone */
    public static Builder builderFor(Calendar calendar) {
        return new Builder().setHours(calendar.get(Calendar.HOUR_OF_DAY)).setMinutes(calendar.get(Calendar.MINUTE));
    }

    /** @return the hour, 0 to 23 */
    public int getHours() {
        return hours;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.US, "%02d:%02d", hours, minutes);
    }

    public static final class Builder {
        private int hours;
        private int minutes;

        public Builder setHours(int hours) {
            this.hours = hours;
            return this;
        }

        public Builder setMinutes(int minutes) {
            this.minutes = minutes;
            return this;
        }

        public TimeOfDay build() {
            return new TimeOfDay(hours, minutes);
        }
    }
}
