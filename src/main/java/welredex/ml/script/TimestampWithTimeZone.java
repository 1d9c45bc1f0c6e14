package welredex.ml.script;

import java.sql.Timestamp;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Libraries and script are allowed to use Timestamp objects
 * but Timestamp's don't have a time zone.
 *
 * TimestampWithTimeZone should be used to specify timestamps that
 * have time zones.
 *
    @see java.sql.Timestamp TimestampWithTimeZone is derived from Timestamp
 */
public class TimestampWithTimeZone extends Timestamp {


    /**
     * Create TimestampWithTimeZone with default timezone 
     * See TimestampWithTimeZone.toTimestampWithTimeZone(timestamp).
     */
    TimestampWithTimeZone(Timestamp timestamp) {
        // Copies the fields of the given timestamp and sets the zone to +00:00.
        this(timestamp.getYear(), timestamp.getMonth(), timestamp.getDate(),
                timestamp.getHours(), timestamp.getMinutes(), timestamp.getSeconds(),
                timestamp.getNanos(), 0, 0);
    }

    /**
     * @see java.sql.Timestamp
     * @param timeZoneHour - number of hours in the time zone (-14 to +14).
     * @param timeZoneMinute - number of minutes in the time zone (0 to 59).
     */
    public TimestampWithTimeZone(int year, int month, int day, int hour,
            int minute, int second, int nanoseconds, int timeZoneHour, int timeZoneMinute) {
        // Timestamp constructor doesn't accept time zone
        super(year, month, day, hour, minute, second, nanoseconds);
        // Checked after super because the super call must come first. The hour holds the sign and
        // the minute is always 0 to 59.
        if( timeZoneHour > 14 || timeZoneHour < -14 ||
            timeZoneMinute > 59 || timeZoneMinute < 0 ) {
            throw new IllegalArgumentException();
        }
        _tz_hour = timeZoneHour;
        _tz_minute = timeZoneMinute;
    }

    /**
     * Converts a timestamp of the form YYYY-MM-DD HH:MM:SS.sss
     * and an optional time zone of the form (+/-)HH:mm
     * May include a optional trailing and leading spaces.
     * @param time - string describing time
     * @return - valid TimestampWithTimeZone object
     */
    public static TimestampWithTimeZone valueOf(String time) {
        Matcher matcher = _timestamp_pattern.matcher(time);
        if (matcher.matches()) {
            MatchResult res = matcher.toMatchResult();

            int year = Integer.parseInt(res.group(1));
            // Timestamp years count from 1900.
            year -= 1900;
            // months start at 0 for Java timestamp.
            int month = Integer.parseInt(res.group(2));
            month -= 1;
            int day = Integer.parseInt(res.group(3));
            int hour = Integer.parseInt(res.group(4));
            int minute = Integer.parseInt(res.group(5));
            int second = Integer.parseInt(res.group(6));
            // Example: ".5" gives length 1 and value 5, which is scaled eight times to 500000000
            // nanoseconds.
            int fractional_length = ((res.group(8) != null) ? res.group(8).length() : 0);
            int fractional = ((fractional_length > 0) ? Integer.parseInt(res.group(8)) : 0);
            // With no zone, groups 11 and 12 are null and the offset is +00:00.
            int timezone_hour = ((res.group(11) != null) ? (Integer.parseInt(res.group(11))) : 0);
            int timezone_minute = ((res.group(12) != null) ? (Integer.parseInt(res.group(12))) : 0);
            String sign = res.group(10);
            // Only the hour carries the sign, because minutes must stay 0 to 59. For example,
            // "-05:30" becomes hour -5 and minute 30.
            if (sign != null && sign.equals("-")) {
                // adjust sign
                timezone_hour *= -1;
            }
            // scale the fractional seconds to nanoseconds (9 digits),
            // since fewer digits may have been entered
            for (int i = fractional_length; i < 9; i++) {
                fractional *= 10;
            }

            // An hour such as 20 matches the pattern's \d+, but the constructor rejects it with
            // IllegalArgumentException.
            return new TimestampWithTimeZone(year, month, day, hour, minute, second, fractional, timezone_hour, timezone_minute);
        }
        throw new IllegalArgumentException();
    }

    /**
     *
     * @return hour offset of the time zone, ranging from -14 to 14
     */
    public int getTimeZoneOffsetHours() {
        return _tz_hour;
    }

    /**
     *
     * @param timeZoneHours is the hour set for this time zone offset. This is not UTC.
     */
    public void setTimeZoneOffsetHours(int timeZoneHours) {
        // Same range as the constructor. The minute is validated separately, so the sign stays on
        // the hour.
        if (timeZoneHours > 14 || timeZoneHours < -14) {
            throw new IllegalArgumentException();
        }
        _tz_hour = timeZoneHours;
    }

    /**
     *
     * @return minute within the timezone
     */
    public int getTimeZoneOffsetMinutes() {
        return _tz_minute;
    }

    /**
     *
     * @param timeZoneOffsetMinutes - minutes set within this time zone
     */
    public void setTimeZoneOffsetMinutes(int timeZoneOffsetMinutes) {
        if (timeZoneOffsetMinutes > 59 || timeZoneOffsetMinutes < 0) {
            throw new IllegalArgumentException();
        }
        _tz_minute = timeZoneOffsetMinutes;
    }

    /**
     * format is yyyy-MM-DD HH:mm:ss.mmm(m) (+-)HH:mm
     * @return TimestampWithTimeZone in a string form
     */
    @Override
    public String toString() {
        // "+" doesn't display, so must drop it in if the hour is postive.
        // pad the hour and zone.
        return super.toString() + " "
                + ((_tz_hour >= 0) ? "+" : "-")
                + ((Math.abs(_tz_hour) < 10 ? "0" : "") + Math.abs(_tz_hour)) + ":"
                + ((_tz_minute < 10) ? "0" : "") + _tz_minute;
    }

    @Override
    public boolean equals(Object obj) {
        // Any Timestamp can be equal, not only another TimestampWithTimeZone.
        return (obj instanceof Timestamp) && equals((Timestamp) obj);
    }

    @Override
    public boolean equals(Timestamp timestamp) {
        if (timestamp == null) {
            return false;
        } else if (this == timestamp) {
            return true;
        } else {
            int tz_hour = 0;
            int tz_min = 0;
            if (timestamp instanceof TimestampWithTimeZone) {
                TimestampWithTimeZone timestampwithtz = (TimestampWithTimeZone) timestamp;
                tz_hour = timestampwithtz.getTimeZoneOffsetHours();
                tz_min = timestampwithtz.getTimeZoneOffsetMinutes();
            }
            // super.equals compares only the instant and nanoseconds, so the offsets are compared
            // here. A plain Timestamp counts as offset +00:00.
            return super.equals(timestamp) && (this.getTimeZoneOffsetMinutes() == tz_min) && (this.getTimeZoneOffsetHours() == tz_hour);
        }
    }

    /**
     * @param string to be stripped of its time zone
     * @return version of string with the time zone removed
     */
    static String stripTimeZone(String string) {

        Matcher matcher = _timezone_pattern.matcher(string);
        if (matcher.find(0)) {
            return string.substring(0, matcher.toMatchResult().start());
        }
        return string;
    }

    /**
     * @param string to search
     * @return date part of the string or null if none found
     */
    static String getDatePart(String string) {
        return findPattern(_date_pattern, string);
    }

    /**
     * @param string to search
     * @return time part of the string or null if none found
     */
    static String getTimePart(String string) {
        return findPattern(_time_pattern, string);
    }

    /**
     * Returns the first match anywhere in the string, not an anchored one. The time pattern's
     * result includes trailing whitespace.
     */
    private static String findPattern(Pattern pattern, String string) {
        Matcher matcher = pattern.matcher(string);
        if (matcher.find(0)) {
            return matcher.toMatchResult().group();
        }
        return null;
    }

    public static TimestampWithTimeZone toTimestampWithTimeZone(Timestamp timestamp) {
        // Returns the same instance, so setting an offset on the result changes the caller's
        // object.
        if (timestamp instanceof TimestampWithTimeZone) {
            // already one of these, just return it as is.
            return (TimestampWithTimeZone) timestamp;
        } else {
            return new TimestampWithTimeZone(timestamp);
        }
    }
    /**
     * Groups 1 to 6 are the date and time, 8 the fraction digits, 10 the optional sign, and 11 and
     * 12 the zone hours and minutes. The zone needs exactly one space before it and two minute
     * digits. A missing sign means positive.
     */
    private final static String timestamp_pattern_string = "\\A\\s*(\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})(\\.(\\d*))?\\s*( ([-+])?(\\d+):(\\d\\d))?\\s*\\z";
    private final static Pattern _timestamp_pattern = Pattern.compile(timestamp_pattern_string);
    private final static String timezone_pattern_string = "( ([-+])?(\\d+):(\\d\\d))?\\s*\\z";
    private final static Pattern _timezone_pattern = Pattern.compile(timezone_pattern_string);
    private final static String time_pattern_string = "(\\d{2}):(\\d{2}):(\\d{2})\\s*";
    private final static Pattern _time_pattern = Pattern.compile(time_pattern_string);
    private final static String date_pattern_string = "(\\d{4})-(\\d{2})-(\\d{2})";
    private final static Pattern _date_pattern = Pattern.compile(date_pattern_string);
    private int _tz_hour;
    private int _tz_minute;
}
