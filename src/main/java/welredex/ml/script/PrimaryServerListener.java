/*
 * Told, with the service's name, that its server is primary.
 */
package welredex.ml.script;

public interface PrimaryServerListener
{
    public void serverIsPrimary( ServerContext sc, String service_name );
}
