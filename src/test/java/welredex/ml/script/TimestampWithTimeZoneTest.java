/*
 * Checks TimestampWithTimeZone parsing, printing, equality and offset limits, and stripTimeZone
 * with and without an offset.
 */
package welredex.ml.script;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import org.junit.Test;

public class TimestampWithTimeZoneTest
{
    @Test
    public void parsesPrintsAndCompares()
    {
        // The leading space is trimmed, the minus sign goes on the hours only, so the minutes read
        // 30, and .5 gives 500000000 nanos.
        TimestampWithTimeZone t = TimestampWithTimeZone.valueOf( " 2024-03-05 10:20:30.5 -05:30" );
        assertEquals( -5, t.getTimeZoneOffsetHours() );
        assertEquals( 30, t.getTimeZoneOffsetMinutes() );
        assertEquals( 500000000, t.getNanos() );
        assertEquals( "2024-03-05 10:20:30.5 -05:30", t.toString() );

        // With no offset the value is UTC, printed with .0 and +00:00; it equals a plain Timestamp
        // of the same time, and a trailing dot parses the same way.
        TimestampWithTimeZone utc = TimestampWithTimeZone.valueOf( "2024-03-05 10:20:30 " );
        assertEquals( "2024-03-05 10:20:30.0 +00:00", utc.toString() );
        assertEquals( utc, Timestamp.valueOf( "2024-03-05 10:20:30" ) );
        assertEquals( utc, TimestampWithTimeZone.valueOf( "2024-03-05 10:20:30." ) );
        assertNotEquals( utc, TimestampWithTimeZone.valueOf( "2024-03-05 10:20:30 +01:00" ) );
        // An offset of +15:00 is refused, and so are 60 minutes.
        assertThrows( IllegalArgumentException.class,
                      () -> TimestampWithTimeZone.valueOf( "2024-03-05 10:20:30 +15:00" ) );
        assertThrows( IllegalArgumentException.class, () -> t.setTimeZoneOffsetMinutes( 60 ) );
        assertSame( t, TimestampWithTimeZone.toTimestampWithTimeZone( t ) );

        assertEquals( "2024-03-05 10:20:30",
                      TimestampWithTimeZone.stripTimeZone( "2024-03-05 10:20:30 +05:00" ) );
        assertEquals( "2024-03-05 10:20:30",
                      TimestampWithTimeZone.stripTimeZone( "2024-03-05 10:20:30" ) );
        assertEquals( "", TimestampWithTimeZone.stripTimeZone( "" ) );
    }
}
