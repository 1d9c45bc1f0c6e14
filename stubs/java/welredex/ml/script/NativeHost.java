/*
 * Keeps in static maps the state of a host that JNI calls reach: server names, connection handles,
 * property cursors and the values that script calls hand back, all keyed by handles drawn from one
 * shared counter, so a server, a connection and a cursor never get the same number. Property and
 * set cursors reread the file named by ml.host.properties on each open and return 0, keeping no
 * cursor, when nothing matches; a fetch must follow an open, and the name and value getters read
 * the row the last fetch stored. Replies and log messages are only printed to standard output, and
 * dates split the seconds since 1970 at the given offset into whole days and the seconds left
 * over.
 */
package welredex.ml.script;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the native server that hosts this code: the Java side of stubs/host.c, whose JNI
 * functions call the method of the same name here. It keeps the host's state: the servers it
 * started, their connections, property cursors and the out values of script calls.
 *
 * Properties come from the file that the system property ml.host.properties names, one line a
 * property: component/set/name=value.
 */
public class NativeHost
{
    static final Map<Long, String> _servers = new HashMap<Long, String>();
    static final Map<Long, Long> _conn_handles = new HashMap<Long, Long>();
    static final Map<Long, Iterator<String[]>> _cursors = new HashMap<Long, Iterator<String[]>>();
    static final Map<Long, String[]> _cursor_rows = new HashMap<Long, String[]>();
    static final Map<Long, Object> _out_values = new HashMap<Long, Object>();
    static long _last_handle;
    static boolean _shutdown_requested;

    /**
     * Returns the handle that stands for this server's connection factory, property access and
     * server data alike.
     */
    static synchronized long newServer( String name )
    {
        _servers.put( ++_last_handle, name );
        return _last_handle;
    }

    static long getConnFreeFunc( long db_conn_factory )
    {
        return 0xF4EEL;
    }

    static synchronized long allocNewConn( long db_conn_factory )
    {
        if( db_conn_factory == 0 )
            return 0;
        long conn = ++_last_handle;
        _conn_handles.put( conn, 0x10000 + conn );
        return conn;
    }

    static synchronized long getConnHandle( long odbc_conn )
    {
        return _conn_handles.getOrDefault( odbc_conn, 0L );
    }

    static synchronized long native_open_prop_cursor( long prop_access, String name, String value )
    {
        List<String[]> rows = new ArrayList<String[]>();
        for( Map.Entry<String[], String> p : readProperties().entrySet() )
        {
            if( p.getKey()[0].equals( name ) && p.getKey()[1].equals( value ) )
                rows.add( new String[]{ p.getKey()[2], p.getValue() } );
        }
        return openCursor( rows );
    }

    static synchronized boolean native_fetch_next_prop( long cursor )
    {
        Iterator<String[]> rows = _cursors.get( cursor );
        if( !rows.hasNext() )
            return false;
        _cursor_rows.put( cursor, rows.next() );
        return true;
    }

    static synchronized String native_get_cur_name( long cursor )
    {
        return _cursor_rows.get( cursor )[0];
    }

    static synchronized String native_get_cur_value( long cursor )
    {
        return _cursor_rows.get( cursor )[1];
    }

    static synchronized boolean native_close_prop_cursor( long cursor )
    {
        _cursor_rows.remove( cursor );
        return _cursors.remove( cursor ) != null;
    }

    static synchronized long native_open_set_cursor( long prop_access, String name )
    {
        TreeSet<String> sets = new TreeSet<String>();
        for( String[] key : readProperties().keySet() )
        {
            if( key[0].equals( name ) )
                sets.add( key[1] );
        }
        List<String[]> rows = new ArrayList<String[]>();
        for( String set : sets )
            rows.add( new String[]{ set } );
        return openCursor( rows );
    }

    static synchronized String native_fetch_next_set( long cursor )
    {
        Iterator<String[]> rows = _cursors.get( cursor );
        return rows.hasNext() ? rows.next()[0] : null;
    }

    static synchronized boolean native_close_set_cursor( long cursor )
    {
        return _cursors.remove( cursor ) != null;
    }

    private static long openCursor( List<String[]> rows )
    {
        if( rows.isEmpty() )
            return 0;
        _cursors.put( ++_last_handle, rows.iterator() );
        return _last_handle;
    }

    /**
     * Keys are component, set and name; sorted, so that cursors read in a stable order.
     */
    private static Map<String[], String> readProperties()
    {
        Map<String[], String> props = new TreeMap<String[], String>( java.util.Arrays::compare );
        String file = System.getProperty( "ml.host.properties" );
        if( file == null )
            return props;
        Properties p = new Properties();
        try( Reader r = Files.newBufferedReader( Paths.get( file ) ) )
        {
            p.load( r );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        for( String key : p.stringPropertyNames() )
        {
            String[] k = key.split( "/", 3 );
            if( k.length == 3 )
                props.put( k, p.getProperty( key ) );
        }
        return props;
    }

    static synchronized void native_shutdown( long server_data )
    {
        _shutdown_requested = true;
        System.out.println( "shutdown requested for " + _servers.get( server_data ) );
    }

    static boolean replyNotify( long reply_ptr, int prefix_id, boolean contains_text,
                                boolean is_data_last, byte[] reply_data_string, int reply_data_size )
    {
        System.out.println( "reply to 0x" + Long.toHexString( reply_ptr ) + " [" + prefix_id + "]: "
                            + ( contains_text
                                ? new String( reply_data_string, 0, reply_data_size, StandardCharsets.UTF_8 )
                                : reply_data_size + " bytes" )
                            + ( is_data_last ? " (last)" : "" ) );
        return true;
    }

    static boolean replyLogMsg( long reply_ptr, int msg_type, int msg_prefix_id, String msg_text,
                                String msg_arg1, String msg_arg2, String msg_arg3 )
    {
        System.out.println( "log reply to 0x" + Long.toHexString( reply_ptr ) + " type " + msg_type
                            + " [" + msg_prefix_id + "]: " + msg_text + " " + msg_arg1 + " "
                            + msg_arg2 + " " + msg_arg3 );
        return true;
    }

    /**
     * The server this stand-in started is the primary one: each of the names that is its name is
     * marked primary. Returns that server's name in network bytes.
     */
    static synchronized byte[] native_findPrimaryServerInfo( long server_data, long prop_access,
                                                             Object[] names, boolean[] isPrimary,
                                                             int[] numRemotes )
    {
        String server = _servers.get( server_data );
        for( int i = 0; i < names.length; i++ )
            isPrimary[i] = server.equals( names[i] );
        return native_strToNetworkBytes( server_data, server );
    }

    static String native_networkBytesToStr( long server_data, byte[] network_name )
    {
        return new String( network_name, StandardCharsets.UTF_8 );
    }

    static byte[] native_strToNetworkBytes( long server_data, String network_name )
    {
        return network_name.getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * A date is the number of days since 1970-01-01 in UTC, its seconds those since that day
     * began; time_zone is the wall clock's offset from UTC in minutes.
     */
    static long native_getRPDate( int year, int month, int day, int hour, int min, int sec, int time_zone )
    {
        return Math.floorDiv( epochSecond( year, month, day, hour, min, sec, time_zone ), 86400 );
    }

    static long native_getRPSeconds( int year, int month, int day, int hour, int min, int sec, int time_zone )
    {
        return Math.floorMod( epochSecond( year, month, day, hour, min, sec, time_zone ), 86400 );
    }

    private static long epochSecond( int year, int month, int day, int hour, int min, int sec, int time_zone )
    {
        return LocalDateTime.of( year, month, day, hour, min, sec )
            .toEpochSecond( ZoneOffset.ofTotalSeconds( time_zone * 60 ) );
    }

    static Timestamp timestampFromRP( long date, long seconds, long server_data, int time_zone )
    {
        return Timestamp.valueOf( LocalDateTime.ofEpochSecond(
            date * 86400 + seconds, 0, ZoneOffset.ofTotalSeconds( time_zone * 60 ) ) );
    }

    static synchronized void newTimestampValue( Timestamp value, Calendar cal, long handle )
    {
        _out_values.put( handle, value );
    }

    static synchronized void newIntValue( int value, long handle )
    {
        _out_values.put( handle, value );
    }

    static synchronized void newUTF8Value( String value, long handle )
    {
        _out_values.put( handle, value );
    }

    static synchronized void newWCharValue( String value, long handle )
    {
        _out_values.put( handle, value );
    }

    static synchronized void newBinaryValue( byte[] value, long handle )
    {
        _out_values.put( handle, value );
    }
}
