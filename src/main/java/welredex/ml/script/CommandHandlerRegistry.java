package welredex.ml.script;

/**
 * Registers the factories that handle the commands a client sends.
 */
public interface CommandHandlerRegistry
{
    public boolean registerCommandHandler( String handler_cmd, CommandHandlerFactory handler_factory );
    public boolean unregisterCommandHandler( String handler_cmd, CommandHandlerFactory handler_factory );
}
