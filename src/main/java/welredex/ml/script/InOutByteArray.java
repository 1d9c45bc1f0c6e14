package welredex.ml.script;

/**
 * A byte array that a script method may set for the host to read back.
 */
public class InOutByteArray
{
    byte[] _value;

    public InOutByteArray( byte[] value )
    {
        _value = value;
    }

    public byte[] getValue()
    {
        return _value;
    }

    public void setValue( byte[] value )
    {
        _value = value;
    }
}
