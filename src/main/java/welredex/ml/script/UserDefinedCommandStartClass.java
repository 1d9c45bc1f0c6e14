package welredex.ml.script;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A start class that becomes its server's user-defined listener factory. A client's request goes
 * to the command handler factory registered for the command that its content names first.
 */
public class UserDefinedCommandStartClass implements UserListenerFactory
{
    final ConcurrentHashMap<String, CommandHandlerFactory> _handler_factories;

    public UserDefinedCommandStartClass( MLServerContext sc )
    {
        _handler_factories = new ConcurrentHashMap<String, CommandHandlerFactory>();
        sc.setUserDefinedListenerFactory( this );
    }

    public void registerCommandHandler( String handler_cmd, CommandHandlerFactory handler_factory )
    {
        _handler_factories.put( handler_cmd, handler_factory );
    }

    public void unregisterCommandHandler( String handler_cmd )
    {
        _handler_factories.remove( handler_cmd );
    }

    /**
     * Returns null when no factory is registered for the command.
     */
    public UserListener allocUserListener( long reply_ptr, String content_string )
    {
        String cmd = content_string.trim().split( "\\s+", 2 )[0];
        CommandHandlerFactory factory = _handler_factories.get( cmd );
        if( factory == null )
            return null;
        return factory.allocCommandHandler( reply_ptr, content_string );
    }
}
