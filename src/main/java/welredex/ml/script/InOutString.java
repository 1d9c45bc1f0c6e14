package welredex.ml.script;

/**
 * A String that a script method may set for the host to read back.
 */
public class InOutString
{
    String _value;

    public InOutString( String value )
    {
        _value = value;
    }

    public String getValue()
    {
        return _value;
    }

    public void setValue( String value )
    {
        _value = value;
    }
}
