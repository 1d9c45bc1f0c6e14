/*
 * Told, with its context, when the server has started.
 */
package welredex.ml.script;

public interface ServerStartedListener
{
    public void serverStarted( ServerContext sc );
}
