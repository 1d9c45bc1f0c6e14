package welredex.ml.script;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Context for one database connection: its JDBC connection, the owning server context and the
 * per-connection data listed below.
 */
public interface DBConnectionContext
{
    public Connection getConnection() throws SQLException;
    
    // Server Context.
    
    /**
     * This method returns the server side context associated with this
     * database connection.
     * @return ServerContext
     */
    public ServerContext getServerContext();

    public String getVersion();
    public String getRemoteID();
    public Properties getProperties();
    public DownloadData getDownloadData();
    public NetworkData getNetworkData();
}
