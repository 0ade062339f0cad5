/*
 * Converts between seconds or minutes of the day, calendar dates written as "year-month-day", Unix
 * seconds and chart x positions. Minutes are counted within a trading day in which hours from 20
 * onward become negative through toSessionMinute. formatDateTime and formatHourMinute wrap such
 * negatives back into clock times. toPosition and snapToBoundary place a minute on the x axis of a
 * list of trading segments, pulling minutes within five of a segment edge onto that edge.
 */
package com.lk.base.quote.util;

import com.lk.base.quote.Session;
import com.lk.a.a.market.TradeSegment;
import com.hc.hctrader.base2.AppSettings;
import com.hc.hctrader.util.TradeTextFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimeUtils {
    public static String toTimeString(int timeSeconds) {
        int h, m;

        // Integer division truncates before floor is applied; for example, 3725 seconds gives hour
        // 1, minute 2 and second 5.
        h = (int) Math.floor(timeSeconds / 3600);
        m = (int) Math.floor((timeSeconds - h * 3600) / 60);

        SimpleDateFormat dateFormat = TradeTextFormat.timeFormat();
        // The date part comes from the current day, and only hours, minutes and seconds are
        // overwritten.
        Date date = new Date();

        date.setHours(h);
        date.setMinutes(m);
        date.setSeconds(timeSeconds - h * 3600 - m * 60);

        return dateFormat.format(date);
    }

    public static Calendar toCalendar(int timeSeconds) {
        // Keeps today's date and the current milliseconds; only hour, minute and second are taken
        // from timeSeconds.
        Calendar result = Calendar.getInstance();

        int h, m, s;

        h = (int) Math.floor(timeSeconds / 3600);
        m = (int) Math.floor((timeSeconds - h * 3600) / 60);
        s = timeSeconds - h * 3600 - m * 60;

        result.set(Calendar.HOUR_OF_DAY, h);
        result.set(Calendar.MINUTE, m);
        result.set(Calendar.SECOND, s);

        return result;
    }

    public static int toSecondOfDay(Calendar cal) {
        // Ignores the date and milliseconds, so the result lies in 0..86399.
        return cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
    }

    public static long toUnixSeconds(Date d) {
        return d.getTime() / 1000;
    }

    public static long toMillis(long unixSeconds) {
        return unixSeconds * 1000;
    }

    public static String formatMillis(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);

        return formatDate(c);
    }

    /**
     * The minute counts from midnight of clearDate, and negative values fall on earlier days. The
     * loop brings the minute to -1440 or above. The if then steps back one more day while it is
     * still negative, so -90 becomes "23:30" on the previous day.
     */
    public static String formatDateTime(String clearDate, int minute) {
        Calendar c = parseDate(clearDate);

        // Worked case: -3000 passes through the loop twice, reaching -120 two days back. The if
        // then moves it to 1320 three days back, which prints as "22:00".
        while (minute < -24 * 60) {
            minute += 24 * 60;
            c.add(Calendar.DAY_OF_YEAR, -1);
        }

        if (minute < 0) {
            minute += 24 * 60;
            c.add(Calendar.DAY_OF_YEAR, -1);
        }

        int hour = minute / 60;
        minute %= 60;

        return formatDate(c) + "  " + TradeTextFormat.formatTwoDigitInt(hour) + ":" + TradeTextFormat.formatTwoDigitInt(minute);
    }

    public static String formatHourMinute(int minute) {
        // Only negative minutes are wrapped, so 1500 formats as "25:00".
        while (minute < 0) {
            minute += 24 * 60;
        }

        int hour = minute / 60;
        minute %= 60;

        return TradeTextFormat.formatTwoDigitInt(hour) + ":" + TradeTextFormat.formatTwoDigitInt(minute);
    }

    public static int toSessionMinute(int hour, int minute) {
        // Hours 20 to 23 move to the previous day as negative minutes; for example, 21:30 gives
        // -150, and an evening session counts up to 0 at midnight.
        if (hour >= 20) {
            hour -= 24;
        }

        return hour * 60 + minute;
    }

    /**
     * getDuration() is the System.nanoTime() reading taken when getTimestamp() was recorded.
     * The elapsed time comes from the monotonic clock, so device clock changes don't move it.
     */
    public static long currentServerTime() {
        Session session = AppSettings.getInstance().checkSession(AppSettings.getInstance().getContext());
        final long delta = (System.nanoTime() - session.getDuration()) / 1000000;

        return session.getTimestamp() + delta;
    }

    /**
     * Each segment covers minutes from getSequence up to, but not including, getEndSequence,
     * starting at x getStartX. A segment with sequence 0, end 60 and startX 100 maps minute 15 to
     * 115. A minute snapped by one segment stays snapped for later ones, and -1 means no segment
     * contains it.
     */
    public static int toPosition(int minute, List<TradeSegment> segments) {
        for (TradeSegment ts : segments) {
            int min = snapToBoundary(minute, ts);

            if (min != Integer.MAX_VALUE) {
                minute = min;
            }
            if (minute < ts.getEndSequence() && minute >= ts.getSequence()) {
                return minute - ts.getSequence() + ts.getStartX();
            }
        }

        return -1;
    }

    public static int snapToBoundary(int minute, TradeSegment ts) {
        // A minute up to five past the end snaps to the last minute inside, and one up to five
        // before the start snaps to the start. With end 60, minute 62 becomes 59; with sequence
        // 90, minute 86 becomes 90. Integer.MAX_VALUE signals no snap.
        if (minute < ts.getEndSequence() + 5 && minute >= ts.getEndSequence()) {
            return ts.getEndSequence() - 1;
        } else if (minute >= ts.getSequence() - 5 && minute < ts.getSequence()) {
            return ts.getSequence();
        } else {
            return Integer.MAX_VALUE;
        }
    }

    public static int distanceToBoundary(int minute, List<TradeSegment> segments) {
        for (TradeSegment ts : segments) {
            int min = snapToBoundary(minute, ts);

            if (min != Integer.MAX_VALUE) {
                // Only the first segment that snaps counts, and the result is negative when
                // snapping back from past an end.
                return min - minute;
            }
        }

        return Integer.MAX_VALUE;
    }

    public static int normalizeStartMinute(int startMinute) {
        // Adds whole days until the value is above -600, so -1500 becomes -60.
        while (startMinute <= -10 * 60) {
            startMinute += 24 * 60;
        }

        return startMinute;
    }

    public static int wrapMinuteAtLeast(int minute, int lowerBound) {
        // For example, minute -30 with lower bound 0 becomes 1410.
        while (minute < lowerBound) {
            minute += 24 * 60;
        }

        return minute;
    }

    public static Calendar parseDate(String clearDate) {
        String[] parts = clearDate.split("-");
        int year = Integer.parseInt(parts[0]);
        // Calendar months are zero-based, hence the minus one. The input needs at least three
        // dash-separated numeric parts, or parsing throws, and the time of day stays at the
        // current time.
        int month = Integer.parseInt(parts[1]) - 1;
        int date = Integer.parseInt(parts[2]);

        Calendar c = Calendar.getInstance();

        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DATE, date);

        return c;
    }

    public static String formatDate(Calendar c) {
        // Month is shifted back to one-based and padded; the year is not padded.
        return c.get(Calendar.YEAR) + "-" + TradeTextFormat.formatTwoDigitInt(c.get(Calendar.MONTH) + 1) + "-" + TradeTextFormat.formatTwoDigitInt(c.get(Calendar.DATE));
    }

    /**
     * start adds only its date. The result is end's clock minutes plus whole days in
     * between.
     */
    public static int minutesBetween(Calendar start, Calendar end) {
        return end.get(Calendar.HOUR_OF_DAY) * 60 + end.get(Calendar.MINUTE) + (int) (epochDay(end) - epochDay(start)) * 24 * 60;
    }

    private static long epochDay(Calendar c) {
        // Building the date in UTC with cleared fields makes the division by a day's milliseconds
        // an exact day count, unaffected by local offsets or daylight-saving shifts.
        Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        u.clear();
        u.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        return u.getTimeInMillis() / (24L * 60 * 60 * 1000);
    }
}
