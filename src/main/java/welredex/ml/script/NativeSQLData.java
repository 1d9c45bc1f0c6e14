package welredex.ml.script;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Hands the out values of a script method to the host, each under the host's handle for it.
 */
public class NativeSQLData
{
    static native void newTimestampValue( Timestamp value, Calendar cal, long handle );
    static native void newIntValue( int value, long handle );
    static native void newUTF8Value( String value, long handle );
    static native void newWCharValue( String value, long handle );
    static native void newBinaryValue( byte[] value, long handle );
}
