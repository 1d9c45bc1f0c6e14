package welredex.message.server;

import welredex.ml.script.MLServerContext;

/**
 * Stand-in for the message server that the server starts first when it is enabled: it only says
 * that it started.
 */
public class Launcher
{
    public Launcher( MLServerContext sc )
    {
        System.out.println( "message server started for " + sc.getServerName() );
    }
}
