package welredex.ml.script;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the native server's jdbc:joinodbc: driver, which attaches JDBC to one of its
 * connections: jdbc:joinodbc:0x<hdbc>:0x<free function>:0x<connection>. It hands each connection
 * that NativeHost allocated on to the database at the JDBC URL that -Dml.host.db names, an
 * in-memory H2 database by default.
 */
public class JoinOdbcDriver implements Driver
{
    static final String PREFIX = "jdbc:joinodbc:";

    public Connection connect( String url, Properties info ) throws SQLException
    {
        if( !acceptsURL( url ) )
            return null;
        String[] handles = url.substring( PREFIX.length() ).split( ":" );
        long hdbc = NativeHost.getConnHandle( Long.decode( handles[2] ) );
        if( hdbc == 0 || hdbc != Long.decode( handles[0] ) )
            throw new SQLException( "No such server connection: " + url );
        return DriverManager.getConnection(
            System.getProperty( "ml.host.db", "jdbc:h2:mem:ml;DB_CLOSE_DELAY=-1" ), info );
    }

    public boolean acceptsURL( String url )
    {
        return url.startsWith( PREFIX );
    }

    public DriverPropertyInfo[] getPropertyInfo( String url, Properties info )
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
