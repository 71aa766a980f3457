package ps.http;

import java.io.IOException;
import java.io.InputStream;

import ps.Headers;
import ps.Input;

/**
 * Creating one always sends the request head, so the request side must be configured before a
 * response is requested.
 */
public final
class Response
{
    /**
    <p>
    This is the connection provided for this instance.
    </p>
    */
    private Connection connection;
    private Request request;
    /**
    <p>
    The response input is established on the first call to {@link #getInputStream()}.
    After this the same input is returned.
    </p>
    */
    private Input in;
    
    private String responseline;
    private java.lang.String protocol;
    private java.lang.String message;
    private int status;
    private Headers headers;
    
    public
    Response(final Connection connection)
        throws IOException
    {
        this.connection = connection;
        request = connection.getRequest();
        // Ensures the request line and headers are on the wire before any read is attempted.
        request.getOutputStream();
        headers = new Headers();
    }
    
    /**
    <p>
    This will establish the input stream, read the response line and read the headers.
    If the response line is not ok then IOException will be thrown.
    </p>
    */
    public
    InputStream getInputStream()
        throws IOException
    {
        Input in = this.in;
        if( null == in ){
            in = new Input(connection.openInputStream());
            this.in = in;
            // The line is split on single spaces. "HTTP/1.0 200" gives two parts with no message,
            // and "HTTP/1.0 404 Not Found" gives message "Not Found". A one-part line throws
            // IllegalStateException. A non-numeric status throws NumberFormatException.
            responseline = in.readLine();
            final String[] response = responseline.split(" ");
            if( null != response ){
                switch( response.length ){
                // Deliberately falls through into case 2, which sets protocol and status again to
                // the same values.
                default: 
                    if( 3 <= response.length ){
                        protocol = response[0];
                        status = Integer.parseInt(response[1]);
                        message = Join(response,2,' ');
                    }
                    else {
                        throw new IllegalStateException("Bad response line '"+responseline+"' ["+response.length+"].");
                    }
                case 2:
                    protocol = response[0];
                    status = Integer.parseInt(response[1]);
                }
            }
            else {
                throw new IllegalStateException("Bad response line '"+responseline+"'.");
            }
            // Headers are read once, right after the status line, so the returned stream is
            // positioned at the body.
            headers.read(in);
        }
        // This is re-checked on every call, so the body stream is returned only for status 200;
        // any other status throws IOException with the response line.
        if( isOk() ){
            return in;
        }
        else {
            throw new IOException(responseline);
        }
    }
    
    public boolean isOk(){ return 200 == status; }
    public boolean isNotOk(){ return 200 != status; }
    
    /**
    <p>
    This is implicitly provided in the response line.
    For example from <kbd>HTTP/1.0 200 OK</kbd> this would be <kbd>HTTP/1.0</kbd>.
    </p>
    */
    public java.lang.String getProtocol(){ return protocol; }
    /**
    <p>
    This is synthesized from the protocol (see {@link #getProtocol()}).
    If this has a <kbd>/version</kbd> component it must be removed and the remaining component is lowered.
    If there is not <kbd>/version</kbd> component then <kbd>http</kbd> is assumed.
    </p>
    */
    public java.lang.String getProtocolScheme(){
        // "HTTP/1.0" gives "http". A missing slash, a leading slash or a null protocol also gives
        // "http".
        final String protocol = this.protocol;
        if( null != protocol ){
            final int idx = protocol.indexOf('/');
            if( 0 < idx ){
                return protocol.substring(0,idx).toLowerCase();
            }
        }
        return "http";
    }
    /**
    <p>
    This is implicitly provided in the response line.
    For example from <kbd>HTTP/1.0 200 OK</kbd> this would be <kbd>OK</kbd>.
    </p>
    */
    public java.lang.String getMessage(){ return message; }
    
    /**
    <p>
    This is implicitly provided in the response line.
    For example from <kbd>HTTP/1.0 200 OK</kbd> this would be <kbd>200</kbd>.
    </p>
    */
    public int getStatus(){ return status; }
    /**
    <p>
    This returns the response line.
    This includes the protocol, status and message.
    </p>
    @see #getProtocol()
    @see #getStatus()
    @see #getMessage()
    */
    public
    java.lang.String getResponseline(){ return responseline; }
    
    public
    java.lang.String getConnection(){ return headers.valueOf("Connection"); }
    public boolean hasContentLength(){ return headers.contains("Content-Length"); }
    public boolean hasNotContentLength(){ return headers.containsNot("Content-Length"); }
    public int getContentLength(){
        // An absent header returns 0, which is the same as an explicit zero; use
        // hasContentLength() to tell them apart. A non-numeric value throws NumberFormatException.
        final String string = headers.valueOf("Content-Length");
        if( null == string ){
            return 0;
        }
        return Integer.parseInt(string);
    }
    public java.lang.String getContentType(){ return headers.valueOf("Content-Type"); }
    
    
    /**
     * Joins list from index idx with sep between elements. For example
     * ["HTTP/1.0","404","Not","Found"] with idx 2 gives "Not Found". An idx at or past the end
     * gives "".
     */
    public static
    final java.lang.String Join(final java.lang.String[] list, final int idx, final char sep)
    {
        final StringBuilder strbuf = new StringBuilder();
        for(int cc=idx,count=list.length; cc<count; cc++){
            if( idx < cc ){
                strbuf.append(sep);
            }
            strbuf.append(list[cc]);
        }
        return strbuf.toString();
    }
}
