package welredex.ml.script;

/**
 * A failure that the server reports by its code, with the parameters of its message.
 */
public class FatalException extends RuntimeException
{
    int _code;
    String[] _params;

    public FatalException( String message, int code, String[] params )
    {
        super( message );
        _code = code;
        _params = params;
    }

    public int getCode()
    {
        return _code;
    }

    public String[] getParams()
    {
        return _params;
    }
}
