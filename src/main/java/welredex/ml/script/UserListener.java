package welredex.ml.script;

/**
 * Handles one request of a waiting client.
 */
public interface UserListener
{
}
