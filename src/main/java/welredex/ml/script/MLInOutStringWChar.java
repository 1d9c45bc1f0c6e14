package welredex.ml.script;

/**
 * An InOutString whose value goes back to the host as wide characters.
 */
public class MLInOutStringWChar extends InOutString
{
    public MLInOutStringWChar( String value )
    {
        super( value );
    }
}
