/*
 * Prints four fixed integers joined by dots on one line to standard output when run directly.
 */
package welredex.ml.script;

class IBuildNum
{
    public static void main( String[] args )
    {
        System.out.print( 16 );
        System.out.print( "." );
        System.out.print( 0 );
        System.out.print( "." );
        System.out.print( 0 );
        System.out.print( "." );
        System.out.println( 1324 );
    }
}
