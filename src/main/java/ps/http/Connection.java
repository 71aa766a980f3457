package ps.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import ps.Protocol;

/**
<p>
This supports a limited number of the traditional client HTTP controls (proxy selection).
It also implements some client process controls (open/close).
</p>
@see ps.Protocol
*/
public
final
class Connection
    extends HttpURLConnection
{
    /**
     * Orders proxy entries so SOCKS entries come ahead of DIRECT and HTTP entries. It is used with
     * Arrays.sort, which is stable for objects, so entries of equal type keep the selector's
     * order.
     */
    public static
    class PComp
        implements Comparator<Proxy>
    {
        public static
        final Comparator<Proxy> Instance = new PComp();
        
        PComp()
        { }
        /** if equal types, no change
        <p>
        if different, a direct or HTTP proxy orders after the other
        </p>
        */
        @Override
        public
        int compare(final Proxy a, final Proxy b)
        {
            final Proxy.Type at = a.type();
            // Same type compares equal, which leaves the relative order from the selector
            // unchanged.
            if( at == b.type() ){
                return 0;
            }
            switch(at){
            case DIRECT:
            case HTTP: return 1;
                default: return -1;
            }
        }
        /** object equivalence */
        @Override
        public
        boolean equals(final Object that)
        {
            // Identity equality; the shared Instance is the one comparator used for sorting.
            return this == that;
        }
    }
    /**
    <p>
    cached for iteration
    </p>
    */
    protected final Proxy[] proxies;
    protected final boolean mayConnectDirect;
    protected final boolean mayConnectProxy;
    
    protected final Protocol protocol = Protocol.HTTP10;
    
    /**
    <p>
    Connection status establised or not.
    </p>
    */
    private Socket socket;
    /**
    <p>
    Connection selection capture.
    </p>
    */
    private Proxy selected;
    
    private InputStream in;
    private OutputStream out;
    private Request request;
    private Response response;
    
    public Connection(final URL url)
    {
        super(url);
        // Any failure falls back to a single NO_PROXY entry: a null default selector, a URL that
        // is not a valid URI, or an empty result. NO_PROXY is of type DIRECT, so a direct
        // connection stays possible.
        Proxy[] ary = null;
        try {
            final ProxySelector router = ProxySelector.getDefault();
            final List<Proxy> list = router.select(url.toURI());
            if( null == list || list.isEmpty() ){
                ary = new Proxy[]{ Proxy.NO_PROXY };
            }
            else {
                ary = list.toArray( new Proxy[list.size()] );
                Arrays.sort( ary, 0, ary.length, PComp.Instance );
            }
        }
        catch(final Exception exc){
            System.out.println("ps-client proxy selection unavailable ");
            ary = new Proxy[]{ Proxy.NO_PROXY };
        }
        this.proxies = ary;
        boolean mayConnectDirect = false;
        boolean mayConnectProxy = false;
        // Every entry sets one of the two flags, so both can be true. open() prefers the direct
        // route whenever mayConnectDirect is set.
        for(int cc=0,count=ary.length; cc<count; cc++){
            final Proxy p = ary[cc];
            switch( p.type() ){
            case DIRECT: mayConnectDirect = true; break;
            case HTTP:
            case SOCKS: mayConnectProxy = true; break;
            }
        }
        this.mayConnectDirect = mayConnectDirect;
        this.mayConnectProxy = mayConnectProxy;
    }
    
    /**
    <p>
    Determine if a connection is open or closed.
    Prior to any contact it is regarded as closed.
    After a connection is broken it is regarded as closed.
    </p>
    */
    public boolean isOpen(){
        // Null until open() succeeds and again after disconnect().
        return null != socket;
    }
    public boolean isNotOpen(){
        return null == socket;
    }
    
    /**
    <p>
    This is an ordered list derived from the Java default proxy selector.
    This list <em>may</em> contain multiple values.
    Caution, the iteration order may change.
    </p>
    */
    public Proxy[] getProxies(){
        return proxies;
    }
    
    /**
    <p>
    This is an early iteration proxy monitor capability.
    This determines if a connection selection has been determined.
    </p>
    */
    public boolean hasProxySelected(){
        return null != selected;
    }
    
    /**
    <p>
    This is an early iteration proxy monitor capability.
    This returns the connection selection if it has been determined, otherwise null.
    </p>
    */
    public Proxy getProxySelected(){
        return selected;
    }
    
    @Override
    public boolean usingProxy(){
        // Before open() there is no selection yet, so this reports a proxy only when no DIRECT
        // entry exists. That mirrors the route open() will take.
        final Proxy selected = this.selected;
        if( null != selected ){
            return Proxy.Type.DIRECT != selected.type();
        }
        return !mayConnectDirect;
    }
    
    /**
    <p>
    This determines if a direct connection is possible.
    </p>
    */
    public boolean mayConnectDirect(){
        return mayConnectDirect;
    }
    /**
    <p>
    This determines if a proxy may be used.
    </p>
    */
    public boolean mayConnectProxy(){
        return mayConnectProxy;
    }
    
    /**
    <p>
    Disconnect closes the connection to the underlying host.
    </p>
    */
    @Override
    public void disconnect(){
        // Cached streams, request and response are dropped so the next use builds a new request
        // over a new socket.
        this.in = null;
        this.out = null;
        this.request = null;
        this.response = null;
        final Socket socket = this.socket;
        if( null != socket ){
            // The field is cleared before close so isOpen() is false even if close throws.
            this.socket = null;
            try {
                socket.close();
            }
            catch(final IOException exc){
                exc.printStackTrace();
            }
        }
    }
    
    /**
    <p>
    This is a synonym for {@link #getOutputStream()}.
    </p>
    @see #getOutputStream()
    */
    @Override
    public
    void connect()
        throws IOException
    {
        // This writes the request line and headers, because they are written once when the request
        // stream is first obtained. Headers must therefore be set before connect().
        getOutputStream();
    }
    /**
    <p>
    This is the connection establishment.
    </p>
    */
    protected
    Socket open()
        throws IOException
    {
        // Only one socket exists per connection until disconnect(); the input and output streams
        // share it.
        Socket socket = this.socket;
        if( null == socket ){
            // A DIRECT entry wins even when a SOCKS entry sorts ahead of it.
            if( mayConnectDirect ){
                final String host = url.getHost();
                int port = url.getPort();
                // URL.getPort() is -1 when no port is given, so this uses 80. Port 0 also maps to
                // 80.
                if( 1 > port ){
                    port = 80;
                }
                socket = new Socket(host,port);
                // Zero means reads block with no timeout.
                socket.setSoTimeout(0);
                this.socket = socket;
                // Recording NO_PROXY makes usingProxy() false, so the request line uses the plain
                // path.
                this.selected = Proxy.NO_PROXY;
                return socket;
            }
            else if( mayConnectProxy ){
                final Proxy[] proxies = this.proxies;
                // Only the first HTTP or SOCKS entry in sorted order is tried. If its socket
                // cannot be created, the exception propagates and later entries are not attempted.
                for(int cc=0,count=proxies.length; cc<count; cc++){
                    final Proxy p = proxies[cc];
                    switch( p.type() ){
                    case HTTP: {
                        final InetSocketAddress hostport = (InetSocketAddress)p.address();
                        // The default selector gives an unresolved address, so connect by name.
                        final String proxyHost = hostport.getHostString();
                        int proxyPort = hostport.getPort();
                        if( 0 > proxyPort ){
                            proxyPort = 80;
                        }
                        socket = new Socket(proxyHost,proxyPort);
                        socket.setSoTimeout(0);
                        this.socket = socket;
                        this.selected = p;
                        System.out.println("ps-client selected proxy "+p);
                        return socket;
                    }
                    case SOCKS: {
                        // The SOCKS proxy is given to the socket itself, which is connected to the
                        // target by name; the proxy resolves it.
                        socket = new Socket(p);
                        final int port = url.getPort();
                        socket.connect(InetSocketAddress.createUnresolved(url.getHost(), 1 > port ? 80 : port));
                        socket.setSoTimeout(0);
                        this.socket = socket;
                        this.selected = p;
                        System.out.println("ps-client selected proxy "+p);
                        return socket;
                    }
                    }
                }
                throw new NoRouteToHostException("Applicable proxy not found from available.");
            }
            else {
                throw new NoRouteToHostException("Proxy not found");
            }
        }
        else {
            return socket;
        }
    }
    
    /**
    <p>
    Establish retrieval stream.
    <br/>
    If in exists it will be returned.
    The connection is opened if not already open.
    </p>
    */
    protected
    InputStream openInputStream()
        throws IOException
    {
        InputStream in = this.in;
        if( null == in ){
            final Socket socket = open();
            in = socket.getInputStream();
            this.in = in;
        }
        return in;
    }
    
    /**
    <p>
    Establish submission stream.
    <br/>
    If out exists it will be returned.
    The connection is opened if not already open.
    </p>
    */
    protected
    OutputStream openOutputStream()
        throws IOException
    {
        OutputStream out = this.out;
        if( null == out ){
            final Socket socket = open();
            out = socket.getOutputStream();
            this.out = out;
        }
        return out;
    }
    
    /**
     * One request per connection; its constructor adds the Host header.
     */
    protected
    Request getRequest()
        throws IOException
    {
        Request request = this.request;
        if( null == request ){
            request = new Request(this);
            this.request = request;
        }
        return request;
    }
    
    /**
    <p>
    Establish response.<br/>
    This will create the response for this connection if not established.
    </p>
    */
    protected
    Response getResponse()
        throws IOException
    {
        // Creating the response forces the request head to be written first, through the Response
        // constructor.
        Response response = this.response;
        if( null == response ){
            response = new Response(this);
            this.response = response;
        }
        return response;
    }
    
    /**
    <p>
    The is equivalent to
    </p>
    <pre>
    final Response response = getResponse();
    return response.getInputStream();
    </pre>
    */
    @Override
    public
    InputStream getInputStream()
        throws IOException
    {
        final Response response = getResponse();
        return response.getInputStream();
    }
    
    /**
    <p>
    This is the primary transmit stream interface.
    </p>
    */
    @Override
    public
    OutputStream getOutputStream()
        throws IOException
    {
        final Request request = getRequest();
        return request.getOutputStream();
    }
    /**
    <p>
    This reads the response first and, if it is ok, returns the request stream;
    otherwise the response line is thrown as an IOException.
    </p>
    */
    public
    OutputStream getOutputStreamer()
        throws IOException
    {
        // Creating the response sends the request head, and getInputStream blocks until the status
        // line and headers have been read. A non-200 status throws from that call.
        final Response response = getResponse();
        response.getInputStream();
        if( response.isOk() ){
            final Request request = getRequest();
            return request.getOutputStream();
        }
        else {
            throw new IOException(response.getResponseline());
        }
    }
    
    /**
    <p>
    Request-line   = Method SP Request-URI SP HTTP-Version CRLF
    <br/>
    SP             =   US-ASCII HT, SP, Quote (octet 32)
    <br/>
    URI            =   [ absoluteURI | relativeURI ] [ "#" fragment ]
    </p>
    */
    protected
    String getRequestLine()
    {
        // A URL with no path asks for the root.
        String path = url.getPath().isEmpty() ? "/" : url.getPath();
        final String qs = url.getQuery();
        if( null != qs ){
            path += '?';
            path += qs;
        }
        final String rf = url.getRef();
        if( null != rf ){
            path += '#';
            path += rf;
        }
        if( usingProxy() ){
            return method + " http://" + getHostPort() + path + ' ' + protocol + "\r\n";
        }
        else {
            return method + ' ' + path + ' ' + protocol + "\r\n";
        }
    }
    @Override
    public
    void setRequestProperty(final String name, final String value)
    {
        // The overridden signature cannot throw IOException, so it is rethrown unchecked. The
        // first call creates the request.
        try {
            getRequest().setHeader(name,value);
        }
        catch(final IOException exc){
            throw new IllegalStateException(exc);
        }
    }
    
    public String getProtocol(){ return url.getProtocol(); }
    public String getHost(){ return url.getHost(); }
    public int getPort(){ return url.getPort(); }
    public int getDefaultPort(){ return url.getDefaultPort(); }
    public String getHostPort() {
        final String host = getHost();
        if( null != host ){
            final int port = getPort();
            if( -1 == port ){
                return host;
            }
            else {
                final int dport = getDefaultPort();
                if( port == dport ){
                    return host;
                }
                else {
                    return host + ':' + port;
                }
            }
        }
        else {
            // With no host, Request adds no Host header.
            return null;
        }
    }
    public String getAuthority(){ return url.getAuthority(); }
    public String getUserInfo(){ return url.getUserInfo(); }
    public String getPath(){ return url.getPath(); }
    public String getFile(){ return url.getFile(); }
    public String getQuery(){ return url.getQuery(); }
    public String getRef(){ return url.getRef(); }
}
