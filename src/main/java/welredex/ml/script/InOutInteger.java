package welredex.ml.script;

/**
 * An int that a script method may set for the host to read back.
 */
public class InOutInteger
{
    int _value;

    public InOutInteger( int value )
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }

    public void setValue( int value )
    {
        _value = value;
    }
}
