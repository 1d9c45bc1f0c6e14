package welredex.ml.script;

import java.security.cert.CertPath;
import java.util.List;
import java.util.Map;

/**
* This interface extends across multiple network types. Methods which apply
* only to specific protocols are documented.
**/
public interface NetworkData {

    //
    // HTTP specific methods
    //

    /**
     * Is this instance using HTTP or HTTPS?
     * @return true if this instance is from an HTTP service. Otherwise return false
    **/
    boolean isHTTP();

    /**
     * Get the value of the specified HTTP field name if it exists.
     * @param fieldName name of HTTP field
     * @return The <b>first</b> non-null value of the requested header.
     * If the field is not defined, return null
    **/
    String getHTTPHeaderValue( String fieldName );
            
    /**
     * Get the list of values of the specified HTTP field name if it exists.
     * @param fieldName name of HTTP field
     * @return null if the field is not defined; otherwise return the list of its values.
     **/
    List<String> getHTTPHeaderValues( String fieldName );        
            
    /**
     * Return the reference to the map of field names to value lists
     * @return underlying map of http header keys to values. Note that headers which have
     * no values are not returned
     **/
    Map<String, List<String>> getHTTPHeaders();        
            

    //
    // TLS specific methods
    //

    /**
     * Check if the connection is over TLS
     *
     * @return true if the stream is over TLS, false otherwise
    **/ 
    boolean isTLS();
            
    /**
     * Get the client's certificates, if the stream is over TLS.
     *
     * @return A CertPath object containing the client's certificates, if
     * the stream is over TLS; Otherwise return null.
     *
     * @see java.security.cert.CertPath
    **/     
    CertPath getCertificateChain();

    //
    // Other methods
    //

    /**
     * 
     * @return true if implementation has end to end encryption over a given stream
    **/
    boolean isEndToEndEncrypted();
   
}
