package welredex.ml.script;

/**
 * One message of the server's log. Its type is 0 for an error, 1 for a warning and 2 for info.
 */
public class LogMessage
{
    int _type;
    String _native_msg_id;
    String _msg_args;

    public LogMessage( int type, String native_msg_id, String msg_args )
    {
        _type = type;
        _native_msg_id = native_msg_id;
        _msg_args = msg_args;
    }

    public int getType()
    {
        return _type;
    }

    public String getNativeMsgId()
    {
        return _native_msg_id;
    }

    public String getMsgArgs()
    {
        return _msg_args;
    }
}
