/*
 * Tests that the build number is printed, that ClassInfo builds a script class from a connection
 * context and picks a public method overload by the types of the arguments, and that each kind of
 * script failure comes back as a FatalException with its own code, while a
 * ScriptExecutionException passes through unchanged. It also checks the header, TLS and chain
 * rules of MLNetworkData.
 */
package welredex.ml.script;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/**
 * The build number, and a user's script class built and called the way the server does it.
 */
public class ScriptTest
{
    public static class Script
    {
        /**
         * Static, so a test can read which run overload the last call took.
         */
        static String _called;

        /**
         * ClassInfo.alloc builds the script through this constructor, passing it the connection
         * context.
         */
        public Script( DBConnectionContext cc )
        {
        }

        public void run( InOutInteger i )
        {
            i.setValue( i.getValue() + 1 );
            _called = "int";
        }

        public void run( InOutString s )
        {
            s.setValue( s.getValue() + "!" );
            _called = "string";
        }

        /**
         * Has a return value; failuresCarryTheirCodes expects a call to it to fail with -10402.
         */
        public int value()
        {
            return 1;
        }

        public void fail()
        {
            throw new IllegalStateException( "boom" );
        }

        public void refuse() throws ScriptExecutionException
        {
            throw new ScriptExecutionException( "refused" );
        }
    }

    /**
     * Only a private constructor, so building it fails with -10153.
     */
    public static class Unbuildable
    {
        private Unbuildable()
        {
        }
    }

    /**
     * Builds c as the server does, through ClassInfo.alloc, with a context that has a null server
     * context and null network data.
     */
    static Object build( Class c ) throws Throwable
    {
        return ClassInfo.getInfoFor( c.getName() ).alloc(
            new MLDBConnectionContext( null, "jdbc:none", "default", "r1", 0, 0, 0, null ) );
    }

    /**
     * Calls the named public method with args and one out handle per argument, all 0.
     */
    static void call( Object script, String method, Object... args ) throws Throwable
    {
        ClassInfo.getInfoFor( script.getClass().getName() ).getPublicMethod( method )
            .invoke( script, args, new long[args.length] );
    }

    /**
     * Requires r to throw a FatalException and returns its code for comparison.
     */
    static int code( org.junit.function.ThrowingRunnable r )
    {
        return assertThrows( FatalException.class, r ).getCode();
    }

    /**
     * What r prints on standard output.
     */
    static String stdout( org.junit.function.ThrowingRunnable r ) throws Throwable
    {
        // The real stream is kept so the finally block puts it back even when r throws; without
        // that, later tests would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Auto-flush makes every println reach buf before it is read.
        System.setOut( new PrintStream( buf, true ) );
        try
        {
            r.run();
        }
        finally
        {
            System.setOut( out );
        }
        return buf.toString();
    }

    @Test
    public void buildNumberIsPrinted() throws Throwable
    {
        // trim drops the line ending that println adds, so the check does not depend on the
        // platform's line separator.
        assertEquals( "16.0.0.1324", stdout( () -> IBuildNum.main( new String[0] ) ).trim() );
    }

    @Test
    public void overloadIsChosenByArgumentTypes() throws Throwable
    {
        Object script = build( Script.class );
        InOutInteger i = new InOutInteger( 41 );
        // An InOutInteger argument makes ClassInfo pick run(InOutInteger), which turns 41 into 42.
        call( script, "run", i );
        assertEquals( "int", Script._called );
        assertEquals( 42, i.getValue() );

        // MLInOutStringUTF is a subclass of InOutString, so the match on argument types accepts it
        // and picks run(InOutString).
        InOutString s = new MLInOutStringUTF( "hi" );
        call( script, "run", s );
        assertEquals( "string", Script._called );
        assertEquals( "hi!", s.getValue() );
    }

    @Test
    public void failuresCarryTheirCodes() throws Throwable
    {
        Object script = build( Script.class );
        assertEquals( -10402, code( () -> call( script, "value" ) ) );
        assertEquals( -10158, code( () -> call( script, "fail" ) ) );
        // A null argument array gives the same code as the empty one above.
        assertEquals( -10158, code( () -> ClassInfo.getInfoFor( Script.class.getName() )
                                              .getPublicMethod( "fail" ).invoke( script, null, new long[0] ) ) );
        // A ScriptExecutionException is not wrapped: it keeps its type and its message.
        ScriptExecutionException see = assertThrows( ScriptExecutionException.class,
                                                     () -> call( script, "refuse" ) );
        assertEquals( "refused", see.getMessage() );
        // An unknown class name fails at lookup, before any object is built.
        assertEquals( -10127, code( () -> ClassInfo.getInfoFor( "no.such.Script" ) ) );
        assertEquals( -10128, code( () -> call( script, "nothing" ) ) );
        assertEquals( -10153, code( () -> build( Unbuildable.class ) ) );
    }

    @Test
    public void networkDataAnswersForItsStream() throws Exception
    {
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        // Arrays.asList accepts null; the leading null checks that getHTTPHeaderValue skips it.
        headers.put( "Content-Type", Arrays.asList( null, "text/plain" ) );
        // The constructor drops this empty list, so only Content-Type remains and the map's size
        // is 1.
        headers.put( "X-Empty", new ArrayList<String>() );
        // An empty X.509 path is enough, since only its identity is compared.
        CertPath chain = CertificateFactory.getInstance( "X.509" ).generateCertPath( new ArrayList<Certificate>() );
        NetworkData https = new MLNetworkData( headers, true, chain, true );
        assertTrue( https.isHTTP() );
        // A lower-case name finds the header stored as Content-Type.
        assertEquals( "text/plain", https.getHTTPHeaderValue( "content-type" ) );
        assertNull( https.getHTTPHeaderValues( "X-Empty" ) );
        assertEquals( 1, https.getHTTPHeaders().size() );
        assertSame( chain, https.getCertificateChain() );
        assertTrue( https.isEndToEndEncrypted() );

        // The chain is passed but is_tls is false, so getCertificateChain still gives null.
        NetworkData plain = new MLNetworkData( null, false, chain, false );
        assertFalse( plain.isHTTP() );
        assertNull( plain.getHTTPHeaderValue( "Content-Type" ) );
        assertNull( plain.getCertificateChain() );
        assertFalse( plain.isEndToEndEncrypted() );
    }
}
