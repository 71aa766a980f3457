/*
 * Collects request headers and writes them to the connection on the first getOutputStream call:
 * the request line from the connection, then the headers, then whatever the caller writes to the
 * returned stream. The constructor sets Host, so callers only add further headers. Headers must be
 * set before that first call, because this class writes them only once.
 */
package ps.http;

import java.io.IOException;
import java.io.OutputStream;

import ps.Headers;
import ps.Output;

public final
class Request
{
    /**
     * Uses the String.getBytes(int,int,byte[],int) form, which keeps only the low eight bits of
     * each char, so one char gives one byte.
     */
    protected
    final byte[] Ascii(final String string)
        
    {
        final int len = string.length();
        final byte[] bytes = new byte[len];
        string.getBytes(0,len,bytes,0);
        return bytes;
    }
    
    private Connection connection;
    private Output out;
    private Headers headers = new Headers();
    private String requestline;
    
    public Request(final Connection connection)
        throws IOException
    {
        this.connection = connection;
        final String hostport = connection.getHostPort();
        if( null != hostport ){
            headers.set("Host",hostport);
        }
    }
    
    public
    OutputStream getOutputStream()
        throws IOException
    {
        Output out = this.out;
        // The first call opens the socket through the connection if needed. Later calls return the
        // same wrapper without writing the request line or headers again.
        if( null == out ){
            final Connection connection = this.connection;
            this.out = new Output( connection.openOutputStream() );
            // The request line already ends in CRLF. It is kept in requestline after it is
            // written.
            final byte[] requestline = Ascii( this.requestline = connection.getRequestLine() );
            this.out.write(requestline);
            headers.write(this.out);
        }
        return this.out;
    }
    
    public
    void setHeader(final String name, final String value)
    {
        headers.set(name,value);
    }
    
    public final boolean hasContentLength(){ return headers.contains("Content-Length"); }
    public final boolean hasNotContentLength(){ return headers.containsNot("Content-Length"); }
    
    /**
    @see #setConnectionClose()
    */
    public final void setContentLength(final int length){ headers.set( "Content-Length", String.valueOf(length) ); }
    
    public final void setContentEncoding(final String value){ headers.set("Content-Encoding",value); }
    public final void setLocation(final String value){ headers.set("Location",value); }
    public final void setContentType(final String value){ headers.set("Content-Type",value); }
    public final void setContentTypeText(){ setContentType("text/plain"); }
    public final void setContentTypeHtml(){ setContentType("text/html"); }
    public final void setContentTypeXml(){ setContentType("text/xml"); }
    public final void setContentTypeJson(){ setContentType("application/json"); }
    
    public final void setLastModified(final long time){ headers.setDate("Last-Modified",time); }
    public final String getConnection(){ return headers.valueOf("Connection"); }
    public final void setConnectionClose(){ headers.set("Connection","close"); }
    public final void setDate(){ headers.setDate("Date",System.currentTimeMillis()); }
    public final void setApplication(final String version){ headers.set("Application",version); }
    public final void setFormatDate(final String name, final long time){ headers.setDate(name,time); }
}
