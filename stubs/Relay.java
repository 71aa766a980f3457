/*
 * Stand-in for the publish/subscribe server, which is not part of this project. It is no real
 * server: it only relays, so that Writer and Reader can be tried and tested on one machine.
 *
 *     java stubs/Relay.java 8080
 *
 * It listens on the loopback only (port 0 takes a free one) and prints the address it listens on.
 * Each connection gets "HTTP/1.0 200 OK" and a blank line as soon as its request head is read.
 * What a POST sends is kept under the request's path; a GET on that path gets everything kept
 * there from the start, then whatever arrives later.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final
class Relay
    implements Runnable
{

    private static final Map<String,ByteArrayOutputStream> Topics = 
        new HashMap<String,ByteArrayOutputStream>();


    public static
    void
    main( String[] args )
        throws IOException
    {
        final ServerSocket server = 
            new ServerSocket( Integer.parseInt( args[0] ), 50, InetAddress.getLoopbackAddress() );
        System.out.println( "Relay listening on " + server.getLocalSocketAddress() );
        for ( ; true; ) {
            new Thread( new Relay( server.accept() )).start();
        }
    }


    private final Socket socket;


    private
    Relay( Socket socket )
    {
        this.socket = socket;
    }


    @Override
    public
    void
    run()
    {
        try ( Socket socket = this.socket ) {
            final InputStream in = socket.getInputStream();
            final OutputStream out = socket.getOutputStream();
            final String[] requestline = ReadLine( in ).split( " " );
            while ( 0 < ReadLine( in ).length() ) {
                // Headers are read and dropped.
            }
            out.write( "HTTP/1.0 200 OK\r\n\r\n".getBytes( StandardCharsets.US_ASCII ));
            out.flush();
            final ByteArrayOutputStream topic = Topic( requestline[1] );
            if ( "POST".equals( requestline[0] )) {
                final byte[] buf = new byte[4096];
                for ( int len; 0 < ( len = in.read( buf )); ) {
                    synchronized ( topic ) {
                        topic.write( buf, 0, len );
                        topic.notifyAll();
                    }
                }
            } else if ( "GET".equals( requestline[0] )) {
                for ( int sent = 0; true; ) {
                    final byte[] kept;
                    synchronized ( topic ) {
                        while ( topic.size() == sent ) {
                            topic.wait();
                        }
                        kept = topic.toByteArray();
                    }
                    out.write( kept, sent, kept.length - sent );
                    out.flush();
                    sent = kept.length;
                }
            }
        } catch ( IOException | InterruptedException | RuntimeException exc ) {
            // The peer has gone or sent no request; its connection is closed.
        }
    }


    private static
    ByteArrayOutputStream
    Topic( String path )
    {
        synchronized ( Topics ) {
            ByteArrayOutputStream topic = Topics.get( path );
            if ( null == topic ) {
                topic = new ByteArrayOutputStream();
                Topics.put( path, topic );
            }
            return topic;
        }
    }


    /**
     * One line of the request head without its CRLF; the end of the stream throws.
     */
    private static
    String
    ReadLine( InputStream in )
        throws IOException
    {
        final StringBuilder line = new StringBuilder();
        for ( int ch; '\n' != ( ch = in.read() ); ) {
            if ( -1 == ch ) {
                throw new IOException( "Connection closed in the request head" );
            } else if ( '\r' != ch ) {
                line.append( (char) ch );
            }
        }
        return line.toString();
    }

}
