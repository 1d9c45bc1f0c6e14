package welredex.ml.script;

/**
 * Thrown by a user's constructor or script method to be passed back to the server unchanged.
 */
public class ScriptExecutionException extends Exception
{
    public ScriptExecutionException( String message )
    {
        super( message );
    }
}
