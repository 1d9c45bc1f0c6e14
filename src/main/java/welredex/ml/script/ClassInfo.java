/*
 * Loads classes by name through reflection, keeps one ClassInfo per name in a static cache, and
 * indexes each class's public methods by name. getInfoFor is the entry point: it resolves and
 * initializes a class once and caches the result. After that, alloc picks a public constructor
 * whose parameter types accept the given arguments and builds an instance, and getPublicMethod
 * returns the overload group for a method name. Every failure is turned into a FatalException
 * carrying a numeric code and string parameters, from a missing class to an exception thrown
 * inside a user constructor.
 */
package welredex.ml.script;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

public class ClassInfo
{
    public static ClassInfo getInfoFor( String class_name )
    {
        // The whole lookup-or-load runs under the cache lock, so two threads asking for the same
        // name build only one ClassInfo. A failed load stores nothing, so the next call tries
        // again.
        synchronized( _class_cache )
        {
            ClassInfo cinfo = _class_cache.get( class_name );
            if( cinfo == null )
            {
                Class handle;
                try
                {
                    // Class.forName also runs the class's static initializers, which is why
                    // ExceptionInInitializerError is caught below.
                    handle = Class.forName( class_name );
                }
                catch( ClassNotFoundException cnf )
                {
                    String[] p = {class_name};
                    throw new FatalException( "Class not found", -10127, p );
                }
                catch( ExceptionInInitializerError e )
                {
                    // The initializer's own exception and its full stack trace are rendered into
                    // strings and passed as parameters, so the report keeps where the user code
                    // failed.
                    Throwable ot = e.getException();
                    ByteArrayOutputStream ba = new ByteArrayOutputStream();
                    PrintWriter pw = new PrintWriter( ba );
                    try
                    {
                        ot.printStackTrace( pw );
                        pw.flush();
                    }
                    finally
                    {
                        pw.close();
                    }
                    String[] p = {class_name, ot.toString(), ba.toString()};
                    throw new FatalException( "user exception while initializing statics in user class", -10149, p );
                }
                catch( LinkageError e )
                {
                    // ExceptionInInitializerError is itself a LinkageError, so its catch must stay
                    // above this one; any other linkage failure is reported with its message.
                    String[] p = {class_name, e.getMessage()};
                    throw new FatalException( e.getMessage(), -10150, p );
                }
                cinfo = new ClassInfo( class_name, handle );
                _class_cache.put( class_name, cinfo );
            }
            return cinfo;
        }
    }

    /**
     * Groups every method returned by getMethods under its name, inherited ones included, so
     * overloads share one MethodInfo; the TreeMap keeps names sorted.
     */
    private ClassInfo( String class_name, Class handle )
    {
        _name = class_name;
        _handle = handle;
        _p_methods = new TreeMap();
        Method[] methods = _handle.getMethods();
        for( int i = 0; i < methods.length; i++ )
        {
            Method m = methods[i];
            if( Modifier.isPublic( m.getModifiers() ) == true )
            {
                String m_name = m.getName();
                MethodInfo mi = _p_methods.get( m_name );
                if( mi == null )
                {
                    mi = new MethodInfo();
                    _p_methods.put( m_name, mi );
                }
                mi.add( m );
            }
        }
        // A class whose reflection yields no public methods is refused, so a cached ClassInfo
        // never has an empty method map.
        if( _p_methods.size() == 0 )
        {
            String[] p = {_name};
            throw new FatalException( "No public methods in class", -10151, p );
        }
    }

    /**
     * Returns the whole overload group for a name and never null; an unknown name raises
     * FatalException with both the method and the class name.
     */
    public MethodInfo getPublicMethod( String m_name )
    {
        MethodInfo mi = _p_methods.get( m_name );
        if( mi == null )
        {
            String[] p = {m_name, _name};
            throw new FatalException( "Method not in class ", -10128, p );
        }
        return mi;
    }

    /**
     * Returns null, or the public constructor whose arity matches params and whose every parameter
     * type accepts the runtime class of the matching argument. Among several matches, a later one
     * replaces the current pick as soon as any current parameter type is assignable from the
     * candidate's type at that position. For the argument "x", with (Object) found first and
     * (String) second, Object accepts String, so (String) wins. getConstructors returns
     * constructors in no particular order, so the pick can depend on that order.
     */
    private Constructor getCallableCons( Object[] params )
    {
        Constructor[] all_cons = _handle.getConstructors();
        Class[] cp;
        int i;
        Constructor best_cons = null;
        for( Constructor c : all_cons )
        {
            cp = c.getParameterTypes();
            if( cp.length == params.length )
            {
                boolean is_callable = true;
                for( i = 0; i < cp.length; i++ )
                    if( cp[i].isAssignableFrom( params[i].getClass() ) == false )
                        is_callable = false;
                if( is_callable == true )
                {
                    if( best_cons != null )
                    {
                        Class[] cp_cur = best_cons.getParameterTypes();
                        for( i = 0; i < cp_cur.length; i++ )
                            if( cp_cur[i].isAssignableFrom( cp[i] ) == true )
                            {
                                best_cons = c;
                                break;
                            }
                    }
                    else
                        best_cons = c;
                }
            }
        }
        return best_cons;
    }

    public Object alloc( Object param ) throws Throwable
    {
        Object[] params = new Object[1];
        params[0] = param;
        return alloc( params );
    }

    /**
     * The given arguments are used only if some constructor accepts them. Otherwise the public
     * no-argument constructor runs and the arguments are dropped. Only a class with neither fails,
     * with code -10153.
     */
    public Object alloc( Object[] params ) throws Throwable
    {
        Constructor c_imp = getCallableCons( params );
        Object[] p_imp;

        if( c_imp != null )
        {
            p_imp = params;
        }
        else
        {
            try
            {
                c_imp = _handle.getConstructor();
            }
            catch( NoSuchMethodException no_m )
            {
                String[] p = {_name};
                throw new FatalException( "No Suitable constructor in class ", -10153, p );
            }
            p_imp = new Object[0];
        }
        try
        {
            return c_imp.newInstance( p_imp );
        }
        catch( InvocationTargetException ite )
        {
            // A ScriptExecutionException from user code is rethrown unchanged; any other exception
            // is wrapped with its text and stack trace.
            Throwable ot = ite.getTargetException();
            if( ot instanceof ScriptExecutionException )
            {
                throw( ot );
            }
            else
            {
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                PrintWriter pw = new PrintWriter( ba );
                try
                {
                    ot.printStackTrace( pw );
                    pw.flush();
                }
                finally
                {
                    pw.close();
                }
                String[] p = {_name, ot.toString(), ba.toString()};
                throw new FatalException( "user exception while constructing class ", -10154, p );
            }
        }
        catch( Exception e )
        {
            // Covers reflective failures such as instantiating an abstract class or an access
            // error. Exceptions thrown from the catch above are not caught here, since sibling
            // catch clauses don't cover each other.
            String[] p = {_name, e.toString()};
            throw new FatalException( "exception while constructing class ", -10155, p );
        }
    }

    public String getName()
    {
        return _name;
    }

    /**
     * Shared by every caller of getInfoFor and accessed only inside its synchronized block.
     */
    private static final Map<String, ClassInfo> _class_cache;
    private String _name;
    private Class<?> _handle;
    private Map<String, MethodInfo> _p_methods;

    static
    {
        _class_cache = new TreeMap();
    }
}
