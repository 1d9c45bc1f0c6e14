package welredex.ml.script;

/**
 * An InOutString whose value goes back to the host as UTF-8.
 */
public class MLInOutStringUTF extends InOutString
{
    public MLInOutStringUTF( String value )
    {
        super( value );
    }
}
