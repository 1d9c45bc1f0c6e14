package welredex.ml.script;

/**
 * Download data over the host's table info, whose native values it only holds.
 */
public class MLDownloadData implements DownloadData
{
    int _num_tables;
    long _jta_table_info_array;
    long _jvm;

    public MLDownloadData( int num_tables, long jta_table_info_array, long jvm )
    {
        _num_tables = num_tables;
        _jta_table_info_array = jta_table_info_array;
        _jvm = jvm;
    }

    void resetData()
    {
        _num_tables = 0;
        _jta_table_info_array = 0;
        _jvm = 0;
    }
}
