package welredex.ml.script;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the start of the native server that hosts this code: it does the host's part
 * around one connection and one script call. Arguments: the script class, its method, then the
 * method's arguments, a whole number as an InOutInteger with an out handle and anything else as a
 * String.
 */
public class HostMain
{
    static
    {
        System.loadLibrary( "mlhost" );
        try
        {
            DriverManager.registerDriver( new JoinOdbcDriver() );
        }
        catch( SQLException e )
        {
            throw new ExceptionInInitializerError( e );
        }
    }

    public static void main( String[] args ) throws Throwable
    {
        MLServerContext sc = start( "ml_server" );
        MLDBConnectionContext cc = connect( sc, "default" );
        Object[] call_args = new Object[args.length - 2];
        long[] out_handles = new long[call_args.length];
        for( int i = 0; i < call_args.length; i++ )
        {
            call_args[i] = args[i + 2];
            if( args[i + 2].matches( "-?\\d+" ) )
            {
                call_args[i] = new InOutInteger( Integer.parseInt( args[i + 2] ) );
                out_handles[i] = i + 1;
            }
        }
        try
        {
            ClassInfo script_class = ClassInfo.getInfoFor( args[0] );
            script_class.getPublicMethod( args[1] ).invoke( script_class.alloc( cc ), call_args,
                                                            out_handles );
            for( long handle : out_handles )
            {
                if( handle != 0 )
                    System.out.println( "out " + handle + ": " + NativeHost._out_values.get( handle ) );
            }
            sc.notifyInfoListeners( "script", args[0] + "." + args[1] );
        }
        catch( FatalException e )
        {
            sc.notifyErrorListeners( String.valueOf( e.getCode() ), String.join( ", ", e.getParams() ) );
        }
        sc.prepareForShutdown();
        cc.fini();
    }

    static MLServerContext start( String server_name ) throws Throwable
    {
        long server = NativeHost.newServer( server_name );
        MLServerContext sc = new MLServerContext( server, server, server, server_name );
        sc.loadStartClasses();
        sc.loadNotifiers();
        sc.notifyServerStartedListeners();
        sc.notifyPrimaryServerListeners();
        return sc;
    }

    static MLDBConnectionContext connect( MLServerContext sc, String version )
    {
        long conn = NativeHost.allocNewConn( sc._db_conn_factory );
        String url = String.format( "jdbc:joinodbc:0x%x:0x%x:0x%x", NativeHost.getConnHandle( conn ),
                                    sc._free_conn_func, conn );
        return new MLDBConnectionContext( sc, url, version, "remote1", 0, 0, 0,
                                          new MLNetworkData( null, false, null, false ) );
    }
}
