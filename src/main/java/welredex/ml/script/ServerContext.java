/*
 * Declares what start classes, listeners and scripts may ask of the server: add or remove
 * listeners for shutdown, for each log level, for server start and for primary status; open
 * connections; reach the start class instances; read named property sets.
 */
package welredex.ml.script;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Properties;

/**
 * What start classes, listeners and scripts may ask of the server.
 */
public interface ServerContext
{
    public void addShutdownListener( ShutdownListener new_listener );
    public void removeShutdownListener( ShutdownListener remove_listener );
    public void addErrorListener( LogListener new_listener );
    public void removeErrorListener( LogListener remove_listener );
    public void addWarningListener( LogListener new_listener );
    public void removeWarningListener( LogListener remove_listener );
    public void addInfoListener( LogListener new_listener );
    public void removeInfoListener( LogListener remove_listener );
    public void addServerStartedListener( ServerStartedListener l );
    public void removeServerStartedListener( ServerStartedListener remove_listener );
    /**
     * In ServerTest, MLServerContext throws here for "Other", a service name it does not accept.
     */
    public void addPrimaryServerListener( PrimaryServerListener l, String name ) throws Exception;

    /**
     * Opens a new JDBC connection to the consolidated database.
     */
    public Connection makeConnection();
    public void shutdown();
    public Object[] getStartClassInstances();
    /**
     * In ServerTest, a set that is not known gives an empty Properties, not null.
     */
    public Properties getProperties( String name, String value );
    /**
     * In ServerTest, a name with no sets gives null.
     */
    public Iterator getPropertySetNames( String name );
}
