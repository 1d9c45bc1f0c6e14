/*
 * Holds the state of one script connection: the server context, a JDBC URL, a version string used
 * to pick property sets, a remote id, native table information and network data. The JDBC
 * connection and the download data are both created on first request and then reused. fini closes
 * the connection and resets the download data. setDownloadData swaps in new table information and
 * drops any built download data, so the next getDownloadData call rebuilds it. Properties are not
 * stored here but fetched from the server context by version on each call.
 */
package welredex.ml.script;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;

public class MLDBConnectionContext implements DBConnectionContext
{
    Connection _conn;
    String _conn_url;
    String _conn_version;
    String _remote_id;
    MLServerContext _sc;
    MLDownloadData _download_data;
    int _num_tables;
    long _jta_table_info_array;
    long _jvm;
    MLNetworkData _network_data;
    
    public MLDBConnectionContext( MLServerContext sc, String url, String cconv_name,
                                  String remote_id, int num_tables,
                                  long jta_table_info_array, long jvm,
                                  MLNetworkData network_data )
    {
        _remote_id = remote_id;
        _sc = sc;
        _conn_url = url;
        _conn_version = cconv_name;
        _num_tables = num_tables;
        _jta_table_info_array = jta_table_info_array;
        _network_data = network_data;
        _jvm = jvm;
    }
    
    /**
     * Closes the connection only if getConnection ever opened it, then resets and drops the
     * download data. A SQLException from close propagates before the reset runs.
     */
    void fini() throws SQLException
    {
        if( _conn != null )
        {
            _conn.close();
        }
        if( _download_data != null )
        {
            _download_data.resetData();
            _download_data = null;
        }
    }

    /**
     * Dropping the old object matters: without it getDownloadData would keep returning data built
     * from the previous table count and handle.
     */
    void setDownloadData( int num_tables, long jta_table_info_array )
    {
        _num_tables = num_tables;
        _jta_table_info_array = jta_table_info_array;
        if( _download_data != null )
        {
            _download_data.resetData();
            _download_data = null;
        }   
    }
    
    //=====================================================
    // public interface inherited
    //=====================================================
    
    public Connection getConnection()
    {
        // Opened once from the stored URL and then reused. Any failure, not only SQLException,
        // becomes FatalException -10160 with no parameters, so the cause's message is not carried.
        if( _conn == null )
        {
            try
            {
                _conn = DriverManager.getConnection( _conn_url );
            }
            catch( Exception e )
            {
                String[] p = new String[0];
                throw new FatalException( "Unable to attach JDBC Connection!", -10160, p );
            }
        }
        return _conn;
    }
    
    public ServerContext getServerContext()
    {
        return _sc;
    }
    
    public String getVersion()
    {
       return _conn_version;
    }

    public String getRemoteID()
    {
        return _remote_id;
    }

    void setRemoteID( String id )
    {
        _remote_id = id;
    }

    void setNetworkData( MLNetworkData network_data )
    {
        _network_data = network_data;
    }
    
    /**
     * Each call goes through the server context's per-version cache, so a set already loaded there
     * is not read again from the native side.
     */
    public String getProperty( String name )
    {
        return getProperties().getProperty( name );
    }
    
    public Iterator getPropertyNames()
    {
        return getProperties().keySet().iterator();
    }
    
    public Properties getProperties()
    {
        return _sc.getPropertiesByVersion( _conn_version );
    }

    public DownloadData getDownloadData()
    {
        // Returns null when the table count is zero or negative. With 3 tables, the object is
        // built on the first call and reused until setDownloadData or fini drops it.
        if( _download_data == null && _num_tables > 0 )
            _download_data = new MLDownloadData( _num_tables, _jta_table_info_array, _jvm );
        return _download_data;
    }

    public NetworkData getNetworkData()
    {
        return _network_data;
    }
}
