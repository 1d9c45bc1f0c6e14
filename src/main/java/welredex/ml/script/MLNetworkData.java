/*
 * Holds what the host reports about a connection's stream: its HTTP headers, copied into a
 * case-insensitive map, its TLS and end-to-end flags, and a certificate chain. A null header map
 * marks a stream that is not HTTP, and then every header getter returns null. The chain is
 * returned only while the stream is TLS.
 */
package welredex.ml.script;

import java.security.cert.CertPath;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What the host knows of the stream a connection came in on.
 */
public class MLNetworkData implements NetworkData
{
    Map<String, List<String>> _http_headers;
    boolean _is_tls;
    CertPath _cert_chain;
    boolean _is_e2ee;

    /**
     * http_headers is null for a stream that is not HTTP. Header names are matched without case,
     * and a header with no values is dropped.
     */
    public MLNetworkData( Map<String, List<String>> http_headers, boolean is_tls,
                          CertPath cert_chain, boolean is_e2ee )
    {
        if( http_headers != null )
        {
            // CASE_INSENSITIVE_ORDER lets a lookup of "content-type" find "Content-Type". If two
            // keys differ only in case, the one iterated later replaces the earlier.
            _http_headers = new TreeMap<String, List<String>>( String.CASE_INSENSITIVE_ORDER );
            for( Map.Entry<String, List<String>> e : http_headers.entrySet() )
            {
                // Null or empty value lists are skipped, so a header such as X-Empty looks absent
                // and its lookup gives null.
                if( e.getValue() != null && !e.getValue().isEmpty() )
                    _http_headers.put( e.getKey(), e.getValue() );
            }
        }
        _is_tls = is_tls;
        _cert_chain = cert_chain;
        _is_e2ee = is_e2ee;
    }

    public boolean isHTTP()
    {
        return _http_headers != null;
    }

    public String getHTTPHeaderValue( String fieldName )
    {
        List<String> values = getHTTPHeaderValues( fieldName );
        if( values != null )
        {
            // Null entries are passed over: for [null, "text/plain"] the result is "text/plain",
            // and a list holding only nulls gives null.
            for( String v : values )
            {
                if( v != null )
                    return v;
            }
        }
        return null;
    }

    public List<String> getHTTPHeaderValues( String fieldName )
    {
        return _http_headers == null ? null : _http_headers.get( fieldName );
    }

    public Map<String, List<String>> getHTTPHeaders()
    {
        return _http_headers;
    }

    public boolean isTLS()
    {
        return _is_tls;
    }

    public CertPath getCertificateChain()
    {
        // A chain given with is_tls false is kept in the field but never handed out.
        return _is_tls ? _cert_chain : null;
    }

    public boolean isEndToEndEncrypted()
    {
        return _is_e2ee;
    }
}
