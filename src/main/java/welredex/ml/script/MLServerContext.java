/*
 * Serves as the server-wide context handed to script code. It keeps native handles supplied at
 * construction, maintains separate listener lists for shutdown, error, warning, info,
 * server-started and primary-server events, and forwards property, connection and reply requests
 * to native methods. Start classes and notifiers are named in system properties and built
 * reflectively through ClassInfo, receiving this context as a constructor argument. Every notify
 * method copies its list under that list's lock and calls listeners in registration order,
 * stopping at the first that throws. New JDBC connections wrap a natively allocated connection
 * whose handles are encoded in the URL, and property sets read through native cursors are cached
 * per script version.
 */
package welredex.ml.script;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class MLServerContext implements ServerContext, CommandHandlerRegistry
{

    public static final int REPLY_LOG_MSG_ERROR = 1;
    public static final int REPLY_LOG_MSG_WARN  = 2;
    public static final int REPLY_LOG_MSG_INFO  = 3;
    
    /**
     * Opaque native handles passed back unchanged to native calls. _free_conn_func is fetched from
     * the connection factory at construction and embedded in every URL built by makeConnection.
     */
    long _db_conn_factory;
    long _prop_access;
    long _server_data;
    long _free_conn_func;
    
    /**
     * Each list is guarded by synchronizing on the list itself. The add methods skip a listener
     * already present by equals, except addPrimaryServerListener, which stores repeats.
     */
    final List<ShutdownListener> _shutdown_listeners;    
    final List<LogListener> _error_listeners;
    final List<LogListener> _warning_listeners;
    final List<LogListener> _info_listeners;
    final List<ServerStartedListener> _server_started_listeners;
    final List<PrimaryServerListener> _primary_server_listeners;
    
    String                  _server_name;
    boolean                 _is_primary;
    
    /**
     * Once true, a newly added server-started listener is called back at once instead of waiting
     * for a notification that has already happened.
     */
    boolean                 _server_started;
    /**
     * Each factory stays null until its setter runs, and the matching alloc method returns null
     * while it is null.
     */
    UserListenerFactory     _qany_listener_factory;
    UserListenerFactory     _sis_listener_factory;
    UserListenerFactory     _user_defined_listener_factory;
    UserListenerFactory     _poll_na_listener_factory;

    /**
     * Filled by loadStartClasses in list order; stays null until then.
     */
    Object[]                _started_objs;
    
    /**
     * _empty_properties is one instance returned whenever nothing is loaded, so a caller changing
     * it changes it for every later caller. _props_by_version caches sets by version and is
     * guarded by its own lock.
     */
    Properties _empty_properties;
    HashMap<String, Properties> _props_by_version;
    
    
    public MLServerContext( long db_conn_factory, long prop_access, long server_data,
                            String server_name )
    {
        _db_conn_factory = db_conn_factory; // keep for later..
        _prop_access = prop_access;
        _server_data = server_data;
        // This calls a native method during construction, so the native library must already be
        // linked or an UnsatisfiedLinkError is thrown.
        _free_conn_func = getConnFreeFunc( _db_conn_factory );
        
        _shutdown_listeners = new LinkedList<ShutdownListener>();
        _error_listeners = new LinkedList<LogListener>();
        _warning_listeners = new LinkedList<LogListener>();
        _info_listeners = new LinkedList<LogListener>();
        _server_started_listeners = new LinkedList<ServerStartedListener>();
        _primary_server_listeners = new LinkedList<PrimaryServerListener>();

        _empty_properties = new Properties();
        _props_by_version = new HashMap<String, Properties>();
        
        _server_name = server_name;
        _is_primary = false;
        _server_started = false;
    }

 
    /**
     * Splits input on sep_char, dropping empty pieces and not trimming spaces, and returns null
     * rather than an empty array when nothing remains. For "a,,b," it yields "a" at end 1 and
     * skips the empty piece at 2. It then yields "b" at end 4, finds no separator from 5, sets end
     * to the length 5 and stops with {"a","b"}. An empty string gives null.
     */
    private static String[] parseToStrings( String input, char sep_char )
    {
        int begin = 0;
        String[] retstr = null;
        LinkedList<String> start_classes = new LinkedList<String>();
        while( true )
        {
            int end = input.indexOf( sep_char, begin );
            if( end == -1 ) // this is the last start class
            {
                end = input.length();
            }
            if( end > begin ) // add a start class if there is one to be added
            {
                start_classes.add( input.substring( begin, end ) );
            }
            // A trailing separator leaves begin equal to the length, so the next indexOf returns
            // -1 and this exit is reached.
            if( end == input.length() ) // there are no more start classes
            {
                if( start_classes.size() > 0 )
                {
                    retstr = new String[start_classes.size()];
                    start_classes.toArray( retstr );
                }
                break;
            }
            begin = end+1;
        }
        return retstr;
    }
    
    public static long getMemUse()
    {
        // maxMemory reports Long.MAX_VALUE when the heap has no limit; in that case the sum of the
        // current total and free memory is returned instead.
        long mem_size = Runtime.getRuntime().maxMemory();
        if( mem_size == Long.MAX_VALUE )
        {
            mem_size = Runtime.getRuntime().totalMemory() +
                       Runtime.getRuntime().freeMemory();
        }
        return mem_size;
    }
    
    /**
     * Builds one welredex.ml.notifier.Manager for each comma-separated name in
     * welreDex.MobiLink.Notifier, passing this context and the name. Returns the names, or null
     * when the property is missing or holds no names.
     */
    public String[] loadNotifiers() throws Throwable
    {
        String sclass_names =
            System.getProperty( "welreDex.MobiLink.Notifier" );
        if( sclass_names == null )
            return null;
        String[] classnames = parseToStrings( sclass_names, ',' );
        if( classnames == null )
            return null;

        // The Manager class is resolved once and reused for every name. Each alloc passes this
        // context and the name, but if Manager has no public two-argument constructor accepting
        // them, its no-argument constructor runs instead.
        ClassInfo c_info = ClassInfo.getInfoFor( "welredex.ml.notifier.Manager" );
        Object[] args = new Object[2];
        for( int i = 0; i < classnames.length; i++ )
        {
            args[0] = this;
            String notifier_str = classnames[i];
            // The literal null_notifier_str marks an entry whose name argument becomes the empty
            // string.
            if( notifier_str.equals( "null_notifier_str" ) )
            {
                args[1] = "";
            }
            else
            {
                args[1] = notifier_str;
            }
            // Instances are not kept. An exception from one constructor propagates and leaves
            // later names unbuilt.
            c_info.alloc( args );
        }
        return classnames;
    }
    
    /**
     * Constructs each class named in MLStartClasses with this context as its only argument and
     * keeps the instances. When welredex.message.server.notifier.enable is "yes",
     * welredex.message.server.Launcher is placed first.
     */
    public String[] loadStartClasses() throws Throwable
    {
        String sclass_names =
            System.getProperty( "MLStartClasses" );
        boolean is_msg_notifier = "yes"
                .equals( System.getProperty( "welredex.message.server.notifier.enable" ) );

        // When the enable property is exactly "yes", the Launcher class goes first: "a.B,c.D"
        // becomes Launcher's full name followed by a.B and c.D. With no MLStartClasses, Launcher
        // is the only entry.
        if( is_msg_notifier == true && sclass_names != null )
        {
            sclass_names = "welredex.message.server.Launcher" + "," + sclass_names;
        }
        else if( is_msg_notifier == true )
        {
            sclass_names = "welredex.message.server.Launcher";
        }
        if( sclass_names == null )
            return null;
        String[] classnames = parseToStrings( sclass_names, ',' );
        if( classnames == null )
            return null;
        
        // Every class is resolved before any is constructed, so a missing or broken class fails
        // the call before any start class instance is created.
        ClassInfo[] c_infos = new ClassInfo[classnames.length];
        // The array is replaced up front. If a lookup or constructor then throws, it keeps the
        // entries already filled and null elsewhere.
        _started_objs = new Object[classnames.length];
        for( int i = 0; i < classnames.length; i++ )
        {
            c_infos[i] = ClassInfo.getInfoFor( classnames[i] );
        }

        Object[] args = new Object[1];
        args[0] = this;
        for( int i = 0; i < c_infos.length; i++ )
        {
            // Constructors run in list order, each receiving this context. A class without a
            // matching one-argument constructor is built with its no-argument constructor.
            _started_objs[i] = c_infos[i].alloc( args );
        }
        return classnames;
    }
    
    //=====================================================
    // public interface inherited
    //=====================================================
    
    public void addShutdownListener( ShutdownListener new_listener )
    {
        synchronized( _shutdown_listeners )
        {
            if( _shutdown_listeners.contains( new_listener ) == false )
                _shutdown_listeners.add( new_listener );
        }
    }
    
    public void removeShutdownListener( ShutdownListener remove_listener )
    {
        synchronized( _shutdown_listeners )
        {
            _shutdown_listeners.remove( remove_listener );
        }
    }
    
    public void addErrorListener( LogListener new_listener )
    {
        synchronized( _error_listeners )
        {
            if( _error_listeners.contains( new_listener ) == false )
                _error_listeners.add( new_listener );
        }    
    }
    
    public void removeErrorListener( LogListener remove_listener )
    {
        synchronized( _error_listeners )
        {
            _error_listeners.remove( remove_listener );
        }
    }
    
    public void addWarningListener( LogListener new_listener ) 
    {
        synchronized( _warning_listeners )
        {
            if( _warning_listeners.contains( new_listener ) == false )
                _warning_listeners.add( new_listener );
        }
    }
    
    public void removeWarningListener( LogListener remove_listener )
    {
        synchronized( _warning_listeners )
        {
            _warning_listeners.remove( remove_listener );
        }
    }
    
    public void addInfoListener ( LogListener new_listener )
    {
        synchronized( _info_listeners )
        {
            if( _info_listeners.contains( new_listener ) == false )
                _info_listeners.add( new_listener );
        }
    }
    
    public void removeInfoListener( LogListener remove_listener )
    {
        synchronized( _info_listeners )
        {
            _info_listeners.remove( remove_listener );
        }
    }

    public void addServerStartedListener( ServerStartedListener l )
    {
        synchronized( _server_started_listeners )
        {
            // The immediate callback runs under the list lock, before the listener is stored. If
            // it throws, the exception propagates and the listener is not added.
            if( _server_started == true )
                l.serverStarted( this );
            if( _server_started_listeners.contains( l ) == false )
                _server_started_listeners.add( l );
        }
    }

    public void addPrimaryServerListener(PrimaryServerListener l, String name) throws Exception{
        // Only the one service name checked here is accepted; any other name throws before the
        // list is touched.
        if(!name.equals("QAnywhere")){
            throw new Exception( "UNKNOWN SERVICE NAME");
        }

        synchronized(_primary_server_listeners){
           // A server already marked primary calls the new listener at once; the listener is then
           // stored without a duplicate check.
           if(_is_primary){
               l.serverIsPrimary( this, "QAnywhere" );
           }
            _primary_server_listeners.add( l );
        }
    }

    public void notifyPrimaryServerListeners(){
        // The flag is set before the lock is taken, so listeners registered from now on are called
        // back by addPrimaryServerListener itself.
        _is_primary=true;
        synchronized( _primary_server_listeners ){
            ArrayList<PrimaryServerListener> copy_primary_listener_list
                        = new ArrayList<PrimaryServerListener>( _primary_server_listeners );

            // Iterating a copy lets listeners add or remove themselves during the callback without
            // disturbing the loop, since the lock is reentrant for this thread. The first listener
            // that throws has its stack trace printed, and the remaining ones are skipped.
            for(PrimaryServerListener primary_listener: copy_primary_listener_list ){

                try{
                    primary_listener.serverIsPrimary( this, "QAnywhere" );
                }catch( Exception e){
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    public String getServerName(){
        return _server_name;
    }

    public void removeServerStartedListener( ServerStartedListener remove_listener )
    {
        synchronized( _server_started_listeners )
        {
            _server_started_listeners.remove( remove_listener );
        }
    }
    
    public void prepareForShutdown()
    {
        // get a copy of the current listeners.  This protects us against the list
        // changing during shutdown.
        synchronized( _shutdown_listeners )
        {
            ArrayList<ShutdownListener> copy_shutdown_listeners
                            = new ArrayList<ShutdownListener>( _shutdown_listeners );
            
            for( ShutdownListener listener : copy_shutdown_listeners )
            {
                // A failing listener ends the loop, so listeners after it in the list are not told
                // about the shutdown.
                try
                {
                    listener.shutdownPerformed( this );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
    
    public void notifyErrorListeners( String native_msg_id, String msg_args )
    {
        synchronized( _error_listeners )
        {
            ArrayList<LogListener> copy_error_listeners
                = new ArrayList<LogListener>( _error_listeners );
            
            LogMessage msg = null;
            for( LogListener listener : copy_error_listeners )
            {
                try
                {
                    // The message is created lazily, so an empty list builds no LogMessage, and
                    // one instance is then shared by all listeners. A failure while creating it is
                    // caught like a listener failure and stops the loop. The warning and info
                    // paths below follow the same steps.
                    if( msg == null )
                    {
                        // message type 0: error
                        msg = new LogMessage( 0,
                                              native_msg_id, 
                                              msg_args );
                    }

                    listener.messageLogged( this, msg );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
    
    public void notifyWarningListeners( String native_msg_id, String msg_args )
    {
        synchronized( _warning_listeners )
        {
            ArrayList<LogListener> copy_warning_listeners
                = new ArrayList<LogListener>( _warning_listeners );
            
            LogMessage msg = null;
            for( LogListener listener : copy_warning_listeners )
            {
                try
                {
                    if( msg == null )
                    {
                        // message type 1: warning
                        msg = new LogMessage( 1, native_msg_id, msg_args );
                    }

                    listener.messageLogged( this, msg );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
    
    public void notifyInfoListeners( String native_msg_id, String msg_args )
    {           
        synchronized( _info_listeners )
        {
            ArrayList<LogListener> copy_info_listeners
                = new ArrayList<LogListener>( _info_listeners );
            
            LogMessage msg = null;
            for( LogListener listener : copy_info_listeners )
            {
                try
                {
                    if( msg == null )
                    {
                        // message type 2: info
                        msg = new LogMessage( 2, native_msg_id, msg_args );
                    }

                    listener.messageLogged( this, msg );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
    
    public void notifyServerStartedListeners()
    {
        // Setting the flag first means a listener registered from now on is called directly by
        // addServerStartedListener rather than by this loop.
        _server_started = true;
        synchronized( _server_started_listeners )
        {
            ArrayList<ServerStartedListener> copy_server_started_listeners
                            = new ArrayList<ServerStartedListener>( _server_started_listeners );
            for( ServerStartedListener l : copy_server_started_listeners )
            {
                try
                {
                    l.serverStarted( this );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
    
    public Connection makeConnection()
    {
        // first, construct a new odbc connection that we can use..
        long odbc_conn = allocNewConn( _db_conn_factory );
        // A zero handle from the native allocator signals failure and is reported as
        // FatalException -10159.
        if( odbc_conn == 0 )
        {
            String[] p = new String[0];
            throw new FatalException( "Unable to allocate new server connection", -10159, p );
        }
        // The URL carries three hex handles for the JDBC driver: the connection handle, the free
        // function and the allocated connection. With handles 0x1f, 0x2a and 0x3c it ends in
        // 0x1f:0x2a:0x3c. Long.toHexString prints a negative value as 16 unsigned hex digits.
        long hdbc = getConnHandle( odbc_conn );

        // now connect the JDBC side..
        String url = "jdbc:joinodbc:" +
                     "0x" + Long.toHexString( hdbc ) +
                     ":" + "0x" + Long.toHexString( _free_conn_func ) +
                     ":" + "0x" + Long.toHexString( odbc_conn );
        
        try 
        {
            // DriverManager chooses the registered driver that accepts this URL. Any failure
            // becomes FatalException -10160, with the cause's message as its one parameter.
            return DriverManager.getConnection( url );
        }
        catch( Exception e )
        {
            String[] p = new String[1];
            p[0] = e.getMessage();
            throw new FatalException( "Unable to attach new JDBC Connection!", -10160, p );
        }
    }

    public void shutdown()
    {
        native_shutdown( _server_data );
    }

    public Object[] getStartClassInstances()
    {
        // Returns an empty array while loadStartClasses has stored no instances; otherwise it
        // returns the internal array itself.
        if( _started_objs == null )
            return new Object[0];
        return _started_objs;
    }

    public Properties getProperties( String name, String value )
    {
        // Not cached: each call opens a fresh native cursor, and a set that cannot be opened
        // yields the shared empty Properties.
        Properties props = load_props( name, value );
        return props != null ? props : _empty_properties;
    }

    public Properties getPropertiesByVersion( String cconv )
    {
        Properties props = null;
        // A null version skips the lookup. Otherwise the first call for "v1" loads the
        // ScriptVersion set named v1 and caches it, and later calls return the cached object. A
        // set that could not be opened is not cached, so it is retried on the next call.
        if( cconv != null )
        {
            synchronized( _props_by_version )
            {
                props = _props_by_version.get( cconv );
                if( props == null )
                {
                    props = load_props( "ScriptVersion", cconv );
                    if( props != null )
                        _props_by_version.put( cconv, props );
                }
            }
        }
        return props != null ? props : _empty_properties;
    }

    private Properties load_props( String name, String value )
    {
        long cursor;

        // The cursor protocol runs in order: open returns 0 on failure, and fetch_next_prop
        // advances and reports whether a row is current. The get calls then read that row, and
        // close releases the cursor. A name seen twice keeps the value from its last row.
        cursor = native_open_prop_cursor( _prop_access, name, value );
        if( cursor == 0 )
            return null;

        Properties props = new Properties();
        while( native_fetch_next_prop( cursor ) == true )
        {
            props.setProperty( native_get_cur_name( cursor ),
                               native_get_cur_value( cursor ) );
        }
        native_close_prop_cursor( cursor );
        return props;
    }

    public Iterator getPropertySetNames( String name )
    {
        LinkedList<String> set_names = new LinkedList<String>();
        long cursor = 0;
        String next_set_name;

        // Returns null, not an empty iterator, when the cursor cannot be opened. Otherwise the
        // names come back in the order they were fetched, ending at the first null.
        cursor = native_open_set_cursor( _prop_access, name );
        if( cursor == 0 )
            return null;

        while( (next_set_name = native_fetch_next_set( cursor )) != null )
        {
            set_names.add( next_set_name );
        }
        native_close_set_cursor( cursor );

        return set_names.iterator();
    }



    /**
     * Each setter replaces its factory outright; passing null makes the matching alloc method
     * return null again.
     */
    public void setQanyListenerFactory( UserListenerFactory factory ){
            _qany_listener_factory = factory;
    }

    public void setSISListenerFactory( UserListenerFactory factory ){
        _sis_listener_factory = factory;
    }

    public void setUserDefinedListenerFactory( UserListenerFactory factory ){
        _user_defined_listener_factory = factory;
    }
   
    public void setPollNAListenerFactory( UserListenerFactory factory ){
         _poll_na_listener_factory = factory;
    }
    
    /**
     * Returns null while no factory is set; otherwise the factory builds the listener from the
     * reply pointer and content string.
     */
    public UserListener allocQanyListener(long reply_ptr, String content_string){
        if( _qany_listener_factory == null ){
            return null;
        }else{
            return _qany_listener_factory.allocUserListener( reply_ptr, content_string );
        }
    }
    
    public UserListener allocSISListener(long reply_ptr, String content_string){
        if( _sis_listener_factory == null ){
            return null;
        }else{
            return _sis_listener_factory.allocUserListener( reply_ptr, content_string );
        }
    }

    public UserListener allocUserDefinedListener(long reply_ptr, String content_string){
        if( _user_defined_listener_factory == null ){
            return null;
        }else{
            return _user_defined_listener_factory.allocUserListener( reply_ptr, content_string );
        }
    }   
    
    public UserListener allocPollNAListener(long reply_ptr, String content_string){  
        if( _poll_na_listener_factory == null ){
            return null;
        }else{
            return _poll_na_listener_factory.allocUserListener( reply_ptr, content_string );
        }
    }

    /**
     * This method registers a CommandHandlerFactory to be invoked when the
     * CommandSink interface is used to submit a command to the server to be
     * executed.
     * @param handler_cmd - the command this handler is interested in processing
     * @param handler_factory - The command handler factory to create a command handler for
     *                          the handler_cmd command.
     * @return boolean - true if the factory was passed on for registration, false if
     *                   no user defined listener factory is set.
     */
    public boolean registerCommandHandler( String handler_cmd, 
                                            CommandHandlerFactory handler_factory )
    {
        // The user-defined factory must be a UserDefinedCommandStartClass, or the cast throws
        // ClassCastException. The return value only tells whether a factory was present.
        if( _user_defined_listener_factory != null )
        {
            ((UserDefinedCommandStartClass)_user_defined_listener_factory).registerCommandHandler( 
                handler_cmd, handler_factory );
            return true;
        }
        return false;
    }
    
    /**
     * This method removes the CommandHandlerFactory registered to implement
     * a particular CommandSink command.
     * @param handler_cmd - the command this handler is no longer interested in processing
     * @param handler_factory - A reference to the command handler factory to create a command handler for
     *                          the handler_cmd command.
     * @return boolean - true if the removal was passed on, false if no user defined
     *                   listener factory is set.
     */
    public boolean unregisterCommandHandler( String handler_cmd, 
                                             CommandHandlerFactory handler_factory )
    {
         if( _user_defined_listener_factory != null )
        {
            // Removal is keyed by the command name alone.
            UserDefinedCommandStartClass udc_factory = (UserDefinedCommandStartClass)_user_defined_listener_factory;
            udc_factory.unregisterCommandHandler(handler_cmd);
            return true;
        }
        return false;
    }
    /**
    * This method replys back to the waiting client
    */
    public synchronized native boolean replyNotify( long reply_ptr,
                                                       int prefix_id,
                                                       boolean contains_text,
                                                       boolean is_data_last,
                                                       byte[] reply_data_string,
                                                       int reply_data_size );
    
    /**
     * Both reply methods synchronize on this context, so reply calls made through one instance run
     * one at a time.
     */
    public synchronized native boolean replyLogMsg( long reply_ptr, 
                                                              int msg_type, 
                                                              int msg_prefix_id, 
                                                              String msg_text,
                                                              String msg_arg1,
                                                              String msg_arg2,
                                                              String msg_arg3 );

    /**
     * Forwards the caller's arrays along with the stored server and property-access handles and
     * returns the native result directly.
     */
    public byte[] findPrimaryServerInfo(String[] names,boolean[] isPrimary,int[] numRemotes){
        return native_findPrimaryServerInfo( _server_data, _prop_access, names, isPrimary, numRemotes );
    }

    private native byte[] native_findPrimaryServerInfo(long server_data, long prop_access, Object[] names, boolean[] isPrimary, int[] numRemotes);
    
    public static native String native_networkBytesToStr( long server_data, byte[] network_name );
    public static native byte[] native_strToNetworkBytes( long server_data, String network_name );
    public native Timestamp timestampFromRP( long date, long seconds, long server_data, int time_zone );
    public static native long native_getRPDate( int year, int month, int day, int hour, int min, int sec, int time_zone );
    public static native long native_getRPSeconds( int year, int month, int day, int hour, int min, int sec, int time_zone );

    private native void native_shutdown( long server_data );
    private native long allocNewConn( long db_conn_factory );
    private native long getConnHandle( long odbc_conn );
    private native long getConnFreeFunc( long db_conn_factory );

    private native long native_open_prop_cursor(  long prop_access,
                                                  String name,
                                                  String value );
    private native boolean native_close_prop_cursor( long prop_cursor );
    private native boolean native_fetch_next_prop( long prop_cursor );
    private native String native_get_cur_name( long prop_cursor );
    private native String native_get_cur_value( long prop_cursor );

    /**
     * The set cursor yields one name per fetch and null once exhausted, which is the end condition
     * getPropertySetNames relies on.
     */
    private native long native_open_set_cursor( long prop_access, String name );
    private native boolean native_close_set_cursor( long name_cursor );
    private native String native_fetch_next_set( long name_cursor );
}
