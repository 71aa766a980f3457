/*
 * Tests the HTTP/1.0 client Connection against ServerSocket peers on the loopback, one connection
 * each. A default ProxySelector set per test decides whether Connection goes direct, through an
 * HTTP proxy or through a SOCKS proxy, and the old one is put back after each test. Serve runs the
 * peer on its own thread: it records the request head lines, sends a canned answer and closes, and
 * the test reads the recorded head through the returned FutureTask.
 */
package ps.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ps.Input;

/**
 * Each ServerSocket on the loopback stands for the server or a proxy.
 */
public class ConnectionTest
{

    /**
     * The JVM-wide ProxySelector, saved before each test and restored after it, since Route
     * replaces it for every connection in the process.
     */
    private ProxySelector saved;

    private ServerSocket server;

    @Before
    public void listen()
        throws IOException
    {
        this.saved = ProxySelector.getDefault();
        // Port 0 takes a free port; the 10-second accept timeout makes a peer that is never
        // contacted fail instead of blocking its thread forever.
        this.server = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
        this.server.setSoTimeout( 10000 );
    }

    @After
    public void close()
        throws IOException
    {
        ProxySelector.setDefault( this.saved );
        this.server.close();
    }

    private static void Route( final Proxy proxy )
    {
        // Answers the same proxy for every URI, and connectFailed does nothing.
        ProxySelector.setDefault( new ProxySelector() {
                public List<Proxy> select( URI uri ) { return Collections.singletonList( proxy ); }
                public void connectFailed( URI uri, SocketAddress sa, IOException exc ) { }
            });
    }

    private static <T> FutureTask<T> Accept( Callable<T> exchange )
    {
        // The exchange runs on a new thread so that the test thread can act as client; get with a
        // timeout returns its result or rethrows what it threw.
        final FutureTask<T> task = new FutureTask<T>( exchange );
        new Thread( task ).start();
        return task;
    }

    /**
     * Takes one connection, reads its request head, sends the answer and gives the head's lines.
     */
    private static FutureTask<List<String>> Serve( final ServerSocket server,
                                                   final String answer )
    {
        return Accept( () -> {
                try ( Socket socket = server.accept() ) {
                    final Input in = new Input( socket.getInputStream() );
                    final List<String> head = new ArrayList<String>();
                    // Lines are taken until readLine gives null at the end of the head; the
                    // expected lists below hold no blank line.
                    for ( String line; null != ( line = in.readLine() ); ) {
                        head.add( line );
                    }
                    // Closing the socket after the answer marks the end of the body, which is how
                    // the client below finds the end of "body".
                    socket.getOutputStream().write( answer.getBytes( StandardCharsets.US_ASCII ));
                    return head;
                }
            });
    }

    @Test
    public void directRequestAndAnswers()
        throws Exception
    {
        Route( Proxy.NO_PROXY );
        final int port = this.server.getLocalPort();
        final URL url = new URL( "http://localhost:" + port + "/path?q=1" );
        final FutureTask<List<String>> head = Serve( this.server, "HTTP/1.0 404 Not Found\r\n\r\n" );
        final Connection connection = new Connection( url );
        connection.setRequestProperty( "X-Test", "yes" );
        try {
            // A 404 status makes getInputStream throw with the status line as its message, and
            // getOutputStreamer on the same Connection throws the same.
            connection.getInputStream();
            fail( "404 gave a body" );
        } catch ( IOException exc ) {
            assertEquals( "HTTP/1.0 404 Not Found", exc.getMessage() );
        }
        try {
            connection.getOutputStreamer();
            fail( "404 gave a request stream" );
        } catch ( IOException exc ) {
            assertEquals( "HTTP/1.0 404 Not Found", exc.getMessage() );
        }
        // The request line carries the path and query, the Host line carries the port, and request
        // properties follow.
        assertEquals( Arrays.asList( "GET /path?q=1 HTTP/1.0", "Host: localhost:" + port, "X-Test: yes" ),
                      head.get( 10, TimeUnit.SECONDS ));

        final FutureTask<List<String>> root = Serve( this.server, "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nbody" );
        // A URL with no path is requested as "/".
        final InputStream in = new Connection( new URL( "http://localhost:" + port )).getInputStream();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Reads until -1, which comes when the peer closes.
        for ( int ch; -1 != ( ch = in.read() ); ) {
            body.write( ch );
        }
        assertEquals( "body", body.toString( "US-ASCII" ));
        assertEquals( "GET / HTTP/1.0", root.get( 10, TimeUnit.SECONDS ).get( 0 ));
    }

    @Test
    public void httpProxyGetsTheAbsoluteUrl()
        throws Exception
    {
        // The target host is in the reserved .invalid domain and cannot resolve, so only the proxy
        // route reaches the peer; through an HTTP proxy the request line must carry the absolute
        // URL.
        Route( new Proxy( Proxy.Type.HTTP, 
                          InetSocketAddress.createUnresolved( "localhost", this.server.getLocalPort() )));
        final FutureTask<List<String>> head = Serve( this.server, "HTTP/1.0 200 OK\r\n\r\n" );
        new Connection( new URL( "http://example.invalid:18080/path" )).getInputStream();
        assertEquals( "GET http://example.invalid:18080/path HTTP/1.0", 
                      head.get( 10, TimeUnit.SECONDS ).get( 0 ));
    }

    @Test
    public void socksProxyIsAskedForTheTarget()
        throws Exception
    {
        // The peer reads one byte and closes; a SOCKS 5 client opens with its version byte, 5, and
        // the closed connection makes getInputStream throw.
        Route( new Proxy( Proxy.Type.SOCKS, this.server.getLocalSocketAddress() ));
        final FutureTask<Integer> first = Accept( () -> {
                try ( Socket socket = this.server.accept() ) {
                    return socket.getInputStream().read();
                }
            });
        try {
            new Connection( new URL( "http://example.invalid:18080/path" )).getInputStream();
            fail( "a proxy that closes gave a body" );
        } catch ( IOException expected ) {
        }
        assertEquals( Integer.valueOf( 5 ), first.get( 10, TimeUnit.SECONDS ));
    }

}
