/*
 * Told, with its context, when the server prepares to shut down.
 */
package welredex.ml.script;

public interface ShutdownListener
{
    public void shutdownPerformed( ServerContext sc );
}
