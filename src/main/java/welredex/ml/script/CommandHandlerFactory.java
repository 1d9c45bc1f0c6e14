package welredex.ml.script;

/**
 * Makes the handler for one request of the command it is registered for.
 */
public interface CommandHandlerFactory
{
    public UserListener allocCommandHandler( long reply_ptr, String content_string );
}
