/*
 * Starts the server through HostMain.start, naming start classes in the MLStartClasses property,
 * and checks what the MLServerContext it returns does. Start classes are built in order, listeners
 * hear start, primary, shutdown and log events, property sets come from a file, connections reach
 * one database, download data is built on first use, commands reach their handlers and script out
 * values reach the host. Every nested class writes to the static _events list, which each start
 * clears, so each check sees only events from its last start.
 */
package welredex.ml.script;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import welredex.message.server.Launcher;

/**
 * The server's jobs, through MLServerContext and MLDBConnectionContext as the start builds them.
 */
public class ServerTest
{
    static final List<String> _events = new ArrayList<String>();

    public static class First
    {
        public First( ServerContext sc )
        {
            _events.add( "First" );
        }
    }

    public static class Listening implements ShutdownListener, LogListener, ServerStartedListener,
                                             PrimaryServerListener
    {
        /**
         * Registers for every kind of event; the second addServerStartedListener shows that a
         * listener added twice is still told only once.
         */
        public Listening( ServerContext sc ) throws Exception
        {
            _events.add( "Listening" );
            sc.addServerStartedListener( this );
            sc.addServerStartedListener( this );
            // QAnywhere is accepted here, while a later add with "Other" throws.
            sc.addPrimaryServerListener( this, "QAnywhere" );
            sc.addShutdownListener( this );
            sc.addErrorListener( this );
            sc.addWarningListener( this );
            sc.addInfoListener( this );
        }

        public void serverStarted( ServerContext sc )
        {
            _events.add( "started" );
        }

        public void serverIsPrimary( ServerContext sc, String service_name )
        {
            _events.add( "primary " + service_name );
        }

        public void shutdownPerformed( ServerContext sc )
        {
            _events.add( "shutdown" );
        }

        public void messageLogged( ServerContext sc, LogMessage msg )
        {
            // Gives entries such as "0 100 a": type, message id, then arguments.
            _events.add( msg.getType() + " " + msg.getNativeMsgId() + " " + msg.getMsgArgs() );
        }
    }

    public static class Commands implements CommandHandlerFactory, UserListener
    {
        public Commands( ServerContext sc )
        {
            // Records whether the registry took the handler: true when
            // UserDefinedCommandStartClass was built before this class, false without it. The cast
            // needs the context to be a CommandHandlerRegistry, as MLServerContext is.
            _events.add( "registered " + ((CommandHandlerRegistry) sc).registerCommandHandler( "echo", this ) );
        }

        public UserListener allocCommandHandler( long reply_ptr, String content_string )
        {
            _events.add( reply_ptr + " " + content_string );
            // Returns itself, so the test can check that a request's listener is this start class
            // instance.
            return this;
        }
    }

    public static class OutScript
    {
        public OutScript( DBConnectionContext cc )
        {
        }

        /**
         * Takes one argument of each out kind; the Timestamp has no setValue, so it is changed in
         * place with setTime.
         */
        public void set( InOutInteger i, InOutString u, InOutString w, InOutByteArray b, Timestamp t )
        {
            i.setValue( 7 );
            u.setValue( "utf" );
            w.setValue( "wide" );
            b.setValue( new byte[]{ 1, 2 } );
            t.setTime( 0 );
        }
    }

    static final String FIRST = First.class.getName();
    static final String LISTENING = Listening.class.getName();
    static final String COMMANDS = Commands.class.getName();

    /**
     * Clears the events first, then names the start classes, comma-separated, in the property that
     * HostMain.start reads before it builds them.
     */
    static MLServerContext start( String start_classes ) throws Throwable
    {
        _events.clear();
        System.setProperty( "MLStartClasses", start_classes );
        return HostMain.start( "test_server" );
    }

    @After
    public void clearProperties()
    {
        // System properties outlive a test; without clearing them, the message server, notifiers
        // or properties file of one test would show up in the next.
        System.clearProperty( "welredex.message.server.notifier.enable" );
        System.clearProperty( "welreDex.MobiLink.Notifier" );
        System.clearProperty( "ml.host.properties" );
    }

    @Test
    public void startClassesAreBuiltInOrder() throws Throwable
    {
        MLServerContext sc = start( FIRST + "," + LISTENING );
        // Only the first two entries are checked, since Listening also records later events.
        assertEquals( Arrays.asList( "First", "Listening" ), _events.subList( 0, 2 ) );
        assertTrue( sc.getStartClassInstances()[1] instanceof Listening );

        // With this flag set, a Launcher is built ahead of the listed classes and takes index 0,
        // so First moves to index 1.
        System.setProperty( "welredex.message.server.notifier.enable", "yes" );
        sc = start( FIRST );
        assertTrue( sc.getStartClassInstances()[0] instanceof Launcher );
        assertTrue( sc.getStartClassInstances()[1] instanceof First );

        // A start class that cannot be found fails the whole start with -10127. _events stays
        // empty although First comes before the bad name, so every name is looked up before any
        // class is built.
        FatalException e = assertThrows( FatalException.class,
                                         () -> start( FIRST + ",no.such.StartClass" ) );
        assertEquals( -10127, e.getCode() );
        assertTrue( _events.isEmpty() );
    }

    @Test
    public void notifiersAreBuilt() throws Throwable
    {
        // The empty name between the commas is skipped, so exactly two notifiers start, in the
        // order listed.
        System.setProperty( "welreDex.MobiLink.Notifier", "n1,,n2" );
        String out = ScriptTest.stdout( () -> start( "" ) );
        assertEquals( "notifier n1 started\nnotifier n2 started\n", out );
    }

    @Test
    public void listenersAreToldOfServerEvents() throws Throwable
    {
        MLServerContext sc = start( LISTENING );
        Listening l = (Listening) sc.getStartClassInstances()[0];
        // prepareForShutdown tells the shutdown listeners; started and primary were already told
        // during the start, each once.
        sc.prepareForShutdown();
        assertEquals( Arrays.asList( "Listening", "started", "primary QAnywhere", "shutdown" ), _events );

        // A listener added after the server has started or become primary is told at once, which
        // gives the two late entries right after the first four.
        sc.addServerStartedListener( s -> _events.add( "late" ) );
        sc.addPrimaryServerListener( ( s, name ) -> _events.add( "late " + name ), "QAnywhere" );
        assertEquals( Arrays.asList( "late", "late QAnywhere" ), _events.subList( 4, 6 ) );
        // A service name other than the one accepted at start is refused with an exception.
        assertThrows( Exception.class, () -> sc.addPrimaryServerListener( l, "Other" ) );

        _events.clear();
        // Listening is in all three lists, yet each call reaches it once, with type 0, 1 or 2 for
        // error, warning or info.
        sc.notifyErrorListeners( "100", "a" );
        sc.notifyWarningListeners( "101", "b" );
        sc.notifyInfoListeners( "102", "c" );
        assertEquals( Arrays.asList( "0 100 a", "1 101 b", "2 102 c" ), _events );
    }

    @Test
    public void propertiesByNameVersionAndSet() throws Throwable
    {
        Path f = Files.createTempFile( "ml", ".properties" );
        f.toFile().deleteOnExit();
        // Each line reads name/set/key=value; a connection of version v1 sees the ScriptVersion/v1
        // set.
        Files.write( f, Arrays.asList( "Comp/s1/a=1", "Comp/s2/b=2", "ScriptVersion/v1/t=30" ) );
        System.setProperty( "ml.host.properties", f.toString() );
        MLServerContext sc = start( "" );

        assertEquals( "{a=1}", sc.getProperties( "Comp", "s1" ).toString() );
        // An unknown set gives an empty Properties rather than null, unlike getPropertySetNames
        // below.
        assertTrue( sc.getProperties( "Comp", "s3" ).isEmpty() );
        // Connecting with version v1 gives the connection the ScriptVersion/v1 set, so t is 30.
        MLDBConnectionContext cc = HostMain.connect( sc, "v1" );
        assertEquals( "{t=30}", cc.getProperties().toString() );
        assertEquals( "30", cc.getProperty( "t" ) );
        assertEquals( "t", cc.getPropertyNames().next() );
        Iterator sets = sc.getPropertySetNames( "Comp" );
        // Set names come back as s1, then s2, and nothing after them.
        assertEquals( "s1", sets.next() );
        assertEquals( "s2", sets.next() );
        assertFalse( sets.hasNext() );
        assertNull( sc.getPropertySetNames( "Other" ) );
    }

    @Test
    public void connectionsReachOneDatabase() throws Throwable
    {
        MLServerContext sc = start( "" );
        // The row inserted on this connection is read on another connection opened later, so both
        // reach one database; with JDBC's default auto-commit the insert is kept when this
        // connection closes.
        try( Connection c = sc.makeConnection() )
        {
            c.createStatement().execute( "CREATE TABLE made( n INT )" );
            PreparedStatement insert = c.prepareStatement( "INSERT INTO made VALUES ( ? )" );
            insert.setInt( 1, 42 );
            insert.execute();
        }
        MLDBConnectionContext cc = HostMain.connect( sc, "default" );
        ResultSet rs = cc.getConnection().createStatement().executeQuery( "SELECT n FROM made" );
        assertTrue( rs.next() );
        assertEquals( 42, rs.getInt( 1 ) );
        // fini closes the context's connection.
        cc.fini();
        assertTrue( cc.getConnection().isClosed() );

        // A server context made here directly, and not by HostMain.start, fails to open a
        // connection with -10159; a connection context given the URL jdbc:none: fails with -10160.
        assertEquals( -10159, assertThrows( FatalException.class,
            () -> new MLServerContext( 0, 0, 0, "none" ).makeConnection() ).getCode() );
        assertEquals( -10160, assertThrows( FatalException.class,
            () -> new MLDBConnectionContext( sc, "jdbc:none:", "v", "r", 0, 0, 0, null ).getConnection() ).getCode() );
    }

    @Test
    public void downloadDataIsBuiltOnFirstUse()
    {
        // With the three counts at 0 the getter gives null; with 2, 1, 1 it builds one object and
        // returns that same object on later calls, until setDownloadData makes the next call build
        // a new one.
        assertNull( new MLDBConnectionContext( null, "", "v", "r", 0, 0, 0, null ).getDownloadData() );
        MLDBConnectionContext cc = new MLDBConnectionContext( null, "", "v", "r", 2, 1, 1, null );
        DownloadData dd = cc.getDownloadData();
        assertNotNull( dd );
        assertSame( dd, cc.getDownloadData() );
        cc.setDownloadData( 3, 2 );
        assertNotSame( dd, cc.getDownloadData() );
    }

    @Test
    public void commandsReachTheirHandlers() throws Throwable
    {
        // UserDefinedCommandStartClass comes first because classes are built in list order: it
        // installs itself as the user-defined listener factory, so Commands, built after it,
        // registers echo with success.
        MLServerContext sc = start( UserDefinedCommandStartClass.class.getName() + "," + COMMANDS );
        assertEquals( "registered true", _events.get( 0 ) );
        // The content's first word, echo, picks the factory, which gets the reply pointer 7 and
        // the whole content and returns its listener.
        assertSame( sc.getStartClassInstances()[1], sc.allocUserDefinedListener( 7, "echo hi" ) );
        assertEquals( "7 echo hi", _events.get( 1 ) );
        // No factory is registered for "other", so null comes back.
        assertNull( sc.allocUserDefinedListener( 7, "other" ) );
        // With a null factory argument, echo is still removed, and its next request gives null.
        sc.unregisterCommandHandler( "echo", null );
        assertNull( sc.allocUserDefinedListener( 7, "echo hi" ) );

        // Without the command start class, registering gives false. The new context is not kept,
        // and the checks below still use sc.
        start( COMMANDS );
        assertEquals( "registered false", _events.get( 0 ) );

        UserListener[] made = { new UserListener() {}, new UserListener() {}, new UserListener() {} };
        // Each of the three alloc methods uses only the factory set for it, as the three distinct
        // listeners show.
        sc.setQanyListenerFactory( ( reply_ptr, content_string ) -> made[0] );
        sc.setSISListenerFactory( ( reply_ptr, content_string ) -> made[1] );
        sc.setPollNAListenerFactory( ( reply_ptr, content_string ) -> made[2] );
        assertSame( made[0], sc.allocQanyListener( 1, "" ) );
        assertSame( made[1], sc.allocSISListener( 1, "" ) );
        assertSame( made[2], sc.allocPollNAListener( 1, "" ) );
    }

    @Test
    public void scriptOutValuesReachTheHost() throws Throwable
    {
        MLDBConnectionContext cc = HostMain.connect( start( "" ), "default" );
        ClassInfo ci = ClassInfo.getInfoFor( OutScript.class.getName() );
        // Handles 91 to 95 go one per argument; after the call, NativeHost._out_values holds each
        // argument's new value under its handle, the UTF and wide strings included.
        Object[] args = { new InOutInteger( 1 ), new MLInOutStringUTF( "" ), new MLInOutStringWChar( "" ),
                          new InOutByteArray( null ), new Timestamp( 5 ) };
        ci.getPublicMethod( "set" ).invoke( ci.alloc( cc ), args, new long[]{ 91, 92, 93, 94, 95 } );
        assertEquals( 7, NativeHost._out_values.get( 91L ) );
        assertEquals( "utf", NativeHost._out_values.get( 92L ) );
        assertEquals( "wide", NativeHost._out_values.get( 93L ) );
        assertArrayEquals( new byte[]{ 1, 2 }, (byte[]) NativeHost._out_values.get( 94L ) );
        // setTime(0) changed the Timestamp in place, and that new value is what reached the host.
        assertEquals( new Timestamp( 0 ), NativeHost._out_values.get( 95L ) );

        // In main, 41 becomes an InOutInteger with out handle 1; run adds one, so the output holds
        // "out 1: 42". The output is passed as the assertion's message so that a failure shows it.
        String out = ScriptTest.stdout( () -> HostMain.main( new String[]{
            ScriptTest.Script.class.getName(), "run", "41" } ) );
        assertTrue( out, out.contains( "out 1: 42" ) );
    }

    @Test
    public void hostServices() throws Throwable
    {
        MLServerContext sc = start( "" );
        assertTrue( sc.replyNotify( 5, 1, true, true, "ok".getBytes(), 2 ) );
        assertTrue( sc.replyLogMsg( 5, MLServerContext.REPLY_LOG_MSG_INFO, 1, "m", "a", "b", "c" ) );

        boolean[] primary = new boolean[2];
        // Of the two names, only test_server, the name given at start, is marked primary; the
        // returned bytes decode back to that name.
        byte[] info = sc.findPrimaryServerInfo( new String[]{ "other", "test_server" }, primary, new int[2] );
        assertArrayEquals( new boolean[]{ false, true }, primary );
        assertEquals( "test_server", MLServerContext.native_networkBytesToStr( sc._server_data, info ) );

        // Date and seconds are made from the same fields and the same last argument, 120, which
        // timestampFromRP takes again to join them into 2024-03-05 01:20:30.
        long date = MLServerContext.native_getRPDate( 2024, 3, 5, 1, 20, 30, 120 );
        long seconds = MLServerContext.native_getRPSeconds( 2024, 3, 5, 1, 20, 30, 120 );
        assertEquals( Timestamp.valueOf( "2024-03-05 01:20:30" ),
                      sc.timestampFromRP( date, seconds, sc._server_data, 120 ) );

        // shutdown asks the host to stop, which NativeHost records in _shutdown_requested.
        sc.shutdown();
        assertTrue( NativeHost._shutdown_requested );
        assertTrue( MLServerContext.getMemUse() > 0 );
    }
}
