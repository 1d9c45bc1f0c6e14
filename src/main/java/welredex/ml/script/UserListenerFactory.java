/*
 * Makes the UserListener for one client request, from its reply pointer and content.
 */
package welredex.ml.script;

public interface UserListenerFactory
{
    public UserListener allocUserListener( long reply_ptr, String content_string );
}
