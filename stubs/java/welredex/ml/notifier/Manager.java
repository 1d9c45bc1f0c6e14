package welredex.ml.notifier;

import welredex.ml.script.ServerContext;

/**
 * Stand-in for the notifier that the server loads by name: it only says that it started.
 */
public class Manager
{
    public Manager( ServerContext sc, String name )
    {
        System.out.println( "notifier " + name + " started" );
    }
}
