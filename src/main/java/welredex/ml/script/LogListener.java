/*
 * Receives the log messages of each level it was added for.
 */
package welredex.ml.script;

public interface LogListener
{
    public void messageLogged( ServerContext sc, LogMessage msg );
}
