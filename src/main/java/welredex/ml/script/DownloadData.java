package welredex.ml.script;

/**
 * The download data of one connection.
 */
public interface DownloadData
{
}
