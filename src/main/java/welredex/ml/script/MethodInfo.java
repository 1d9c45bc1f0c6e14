package welredex.ml.script;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

//
// MethodInfo - used to describe a method call in an MLScript instruction execution
//
public class MethodInfo 
{
    public MethodInfo()
    {        
    }
    
    //
    // add - used to add a method to the set of method overloads
    //
    public void add( Method m )
    {
        _methods.add( m );
        
        // Tracks the largest parameter count across all overloads; it stays 0 until one is added.
        if( _num_parms < m.getParameterTypes().length )
            _num_parms = m.getParameterTypes().length;
    }
    
    //
    // getNumParms - get maximum number of parameters that any overloaded method accepts
    //
    public int getNumParms()
    {
        return _num_parms;
    }
    
    //
    // getRetType - get the return type of the method specified in the args list
    //
    public Class getRetType( Object[] args )
    {
        Class  c = getMethod( args ).getReturnType();
        
        // Only void.class itself passes this check, so a void method reports a null return type.
        if( c.isAssignableFrom( void.class ) ) 
            return null;
        
        return c;
    }
    
    //
    // isStatic - returns true if the specified method is static
    //            false otherwise
    //
    public boolean isStatic( Object[] args )
    {
        Method  m = getMethod( args );
        
        return Modifier.isStatic( m.getModifiers() );
    }
    
    //
    // invoke - invoke method that matches passed arguments signature
    //
    public Object invoke( Object obj, Object[] args, long[] parm_out_handles ) 
                  throws Throwable
    {
        // find appropriate method; a null argument list stands for one null argument, as in getMethod
        
        if( args == null )
            args = NoParms;
        
        Method  meth = getMethod( args );
        
        // make sure method is void return type
        
        if( !meth.getReturnType().isAssignableFrom( void.class ) )
        {
            String[] args2 = { meth.toString(), 
                               meth.getDeclaringClass().getName() };
            
            // Only void methods may be called from a script. A non-void one is rejected before
            // anything runs.
            throw new FatalException( "method may not return any object", -10402, args2 );
        }
        
        // invoke the method and move any out parameters
        
        Object retObj = null;
        
        // Only as many arguments as the chosen overload declares are passed. The rest were already
        // ignored by the match in getMethod.
        Object[] pass_args = new Object[meth.getParameterTypes().length];
                
        System.arraycopy( args, 0, pass_args, 0, pass_args.length );
        
        try
        {
            retObj = meth.invoke( obj, pass_args );
            
            assert retObj == null ;
        }
        catch( IllegalAccessException iae )
        {
            String args2[] = { meth.toString() + "<====== Illegal access" };
            
            throw new FatalException( "illegal access exception", -10156, args2 );
        }
        catch( IllegalArgumentException iae )
        {
            String[]  args2;
            
            args2 = new String[2];
            
            args2[0] = meth.toString();
            args2[1] = buildMethodSig( pass_args );
             
            throw new FatalException( "mismatched parms", -10157, args2 );
        }
        catch( InvocationTargetException ite )
        {
            Throwable   t = ite.getTargetException();
            
            // ScriptExecutionExceptions are passed back unchanged rather than being
            // reported as a problem within the script itself.
            if (t instanceof ScriptExecutionException )
                throw t;
            
            ByteArrayOutputStream   byte_array;
            PrintWriter             print_stream;
            
            byte_array = new ByteArrayOutputStream();
            
            print_stream = new PrintWriter( byte_array );

            try
            {
                t.printStackTrace( print_stream );
            
                // Flush before the buffer is read. The close in finally runs even if printing
                // fails.
                print_stream.flush();
            }
            finally
            {
                print_stream.close();    
            }
            
            // The error carries the method, the exception's own text and the full stack trace
            // captured above.
            String  args2[] = new String[3];
            
            args2[0] = meth.toString();
            args2[1] = t.toString();
            args2[2] = byte_array.toString();
            
            throw new FatalException( "user exception in method", -10158, args2 );
        }
        
        // Reached only after a normal return, so out parameters are written back only when the
        // call succeeded.
        moveOutParameters( args, parm_out_handles );
        
        return retObj;
    }
    
    //
    // sortMethods - method to sort the methods in the list in reverse order based on parm count
    //
    private void sortMethods()
    {
        // Set first so the sort runs only once, on the first lookup. Overloads added after that
        // are not re-sorted.
        _sorted = true;
        
        // if only one method then nothing to sort
        
        if( _methods.size() == 1 )
            return;
        
        // sort by number of args in reverse order (pick max value and back up list)
        
        for( int i = 0; i < _methods.size(); ++i )
        {
            // find method with max args from (i, list.end)
            
            Method  max_meth = _methods.get( i );
            int     max_parms = max_meth.getParameterTypes().length;
            int     max_idx = i;
            
            for( int j = i + 1; j < _methods.size(); ++j )
            {
                // Strictly greater keeps the earliest of equal counts as the candidate. Example:
                // counts 1, 3, 2 become 3, 1, 2 and then 3, 2, 1.
                if( _methods.get( j ).getParameterTypes().length > max_parms )
                {
                    max_meth = _methods.get( j );
                    max_parms = _methods.get( j ).getParameterTypes().length;
                    max_idx = j;
                }
            }
            
            // if max(i, list.end) != i then swap the max into position i
            
            if( max_idx != i )
            {
                Method  tmp = _methods.get( i );
                
                _methods.set( i, max_meth );
                
                _methods.set( max_idx, tmp );
            }
        }
    }
    
    //
    // getMethod - returns the overload that matches the passed arguments
    //
    private static final Object[]   NoParms = { null };
    
    /**
     * Overloads are tried from most parameters to fewest, and the first one whose declared types
     * fit the leading arguments wins. Extra trailing arguments are ignored, so with three
     * arguments a two-parameter overload is chosen over a one-parameter one.
     */
    private Method getMethod( Object[] args )
    {
        // sort from most args to least args (see use below)
        
        if( !_sorted )
            sortMethods();
        
        // A null argument list is treated as one null argument. A zero-parameter overload matches
        // it, but a one-parameter overload with a reference type is tried first and also matches.
        if( args == null )
            args = NoParms;
        
        // find method

overload_loop:        
        for( Method m: _methods )
        {
            // compare number of parameters
            
            if( m.getParameterTypes().length > args.length )
                continue;
            
            // get list of arg types from method definition
            
            for( int i = 0; i < m.getParameterTypes().length; ++i )
            {
                Class  parm = m.getParameterTypes()[i];
                
                // A primitive parameter rejects null. An int parameter accepts only an Integer,
                // while other primitive parameters accept any non-null argument here; a wrong type
                // then shows up from the reflective call as the mismatched-parms error.
                if( (parm.isPrimitive() && (args[i] == null ||  // null obj can't be assigned to primitive
                                            // an int parameter only accepts an Integer argument
                                            parm.equals( int.class ) && !args[i].getClass().equals( Integer.class ))) ||
                    (!parm.isPrimitive() && args[i] != null && !parm.isAssignableFrom( args[i].getClass() )) )
                    continue overload_loop;
            }
            
            // if we make it here then we found a match,
            // so return the method 
            
            return m;
        }
        
        // No overload fits. The message shows the first overload's name, which after sorting is
        // the one with the most parameters, followed by the argument classes. With no overloads
        // added, get(0) throws IndexOutOfBoundsException instead.
        String[] args2 = { _methods.get( 0 ).getName() + buildMethodSig( args ), 
                           _methods.get( 0 ).getDeclaringClass().getName() };
            
        throw new FatalException( "Overload not found", -10362, args2 );
    }
    
    //
    // moveOutParameters - move out parameters for method calls
    //
    private void moveOutParameters( Object[] parms, long[] parm_handles )
    {
        // move any out params back - be careful: there can be
        //                                        fewer parms than parm_handles
        //                                        and
        //                                        there may be parms w/o parm_handles

        for( int i = 0; i < parms.length && i < parm_handles.length; ++i )
        {
            // A zero handle marks an argument with no out binding. Timestamp is checked first, so
            // a TimestampWithTimeZone takes that branch too. Argument types not listed here are
            // not written back.
            if( parm_handles[i] != 0 && parms[i] != null )
            {
                if( parms[i] instanceof Timestamp )
                {
                    NativeSQLData.newTimestampValue( (Timestamp) parms[i],
                                                     Calendar.getInstance(),
                                                     parm_handles[i] );
                }
                else if( parms[i] instanceof InOutInteger )
                {
                    NativeSQLData.newIntValue( ((InOutInteger) parms[i]).getValue(),
                                               parm_handles[i] );
                }
                else if( parms[i] instanceof MLInOutStringUTF )
                {
                    NativeSQLData.newUTF8Value( ((InOutString) parms[i]).getValue(),
                                                parm_handles[i] );
                }
                else if( parms[i] instanceof MLInOutStringWChar )
                {
                    NativeSQLData.newWCharValue( ((InOutString) parms[i]).getValue(),
                                                 parm_handles[i] );
                }
                else if( parms[i] instanceof InOutByteArray )
                {
                    NativeSQLData.newBinaryValue( ((InOutByteArray) parms[i]).getValue(),
                                                 parm_handles[i] );
                }
            }
        }
    }
    
    //
    // buildMethodSig - builds string for exception messages
    //
    private String buildMethodSig( Object[] args )
    {
        String  msg;
        
        // Example: arguments Integer and null give "(java.lang.Integer, NULL)". The null list
        // substituted by getMethod gives "(NULL)".
        if( args == null || args.length == 0 )
            msg = "()";
        else
        {
            boolean first_parm = true;
            
            msg = "";
            
            for( Object obj: args )
            {
                if( first_parm )
                {
                    msg += "(";
                    
                    first_parm = false;
                }
                else
                    msg += ", ";
                
                if( obj == null )
                    msg += "NULL";
                else
                    msg += obj.getClass().getName();
            }
            
            msg += ")";
        }
        
        return msg;
    }
    
    private final ArrayList<Method>   _methods = new ArrayList<Method>();
    private       int                 _num_parms = 0;
    private       boolean             _sorted = false; // only sort if getMethod is called
}
