/*
 * End-to-end test of publish and subscribe through the relay, run as a child process on a free
 * loopback port. Two Recorders log each client callback into a queue, and the test takes them in
 * order to check that the writer enters, the reader enters and then gets every delivered message
 * in order, and each side exits when its connection ends.
 */
package ps;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Message;
import com.google.protobuf.compiler.PluginProtos;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A Writer and a Reader on one URL of the stand-in relay, stubs/Relay.java.
 */
public class PubSubTest
{

    /**
     * Records what the clients call, in order.
     */
    private static final
    class Recorder
        implements Consumer
    {
        final Mux mux = new Mux();

        final BlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();

        /**
         * Both recorders register the same two classes in the same order, because the reader's
         * handshake check refuses any other set or order.
         */
        Recorder()
        {
            mux.register( DescriptorProtos.class );
            mux.register( PluginProtos.class );
        }

        public Mux clientMux() { return mux; }

        public void clientEnter( Client client ) { calls.add( "enter " + client.getName() ); }

        public void clientExit( Client client ) { calls.add( "exit " + client.getName() ); }

        public void update( Message message ) { calls.add( message ); }

        Object next()
            throws InterruptedException
        {
            // Waits at most 20 seconds and gives null on timeout, so a missing callback fails an
            // assertion instead of hanging the test.
            return calls.poll( 20, TimeUnit.SECONDS );
        }
    }

    @Test
    public void readerGetsWhatWriterDelivers()
        throws Exception
    {
        // Port 0 lets the relay pick a free port; stderr is merged into stdout so that a single
        // stream is read.
        final Process relay = 
            new ProcessBuilder( System.getProperty( "java.home" ) + File.separator + "bin" + 
                                File.separator + "java", "stubs/Relay.java", "0" )
            .redirectErrorStream( true ).start();
        try {
            final String listening = 
                new BufferedReader( new InputStreamReader( relay.getInputStream(), "UTF-8" )).readLine();
            final URL url = new URL( "http://localhost" + 
                                     listening.substring( listening.lastIndexOf( ':' )) + "/topic" );
            final Recorder writing = new Recorder();
            final Recorder reading = new Recorder();
            final Writer writer = new Writer( url, writing );
            final Reader reader = new Reader( url, reading );
            final Message[] sent = {
                DescriptorProtos.FileDescriptorProto.newBuilder().setName( "one" ).build(),
                DescriptorProtos.FileDescriptorProto.newBuilder().setName( "two" ).build(),
                PluginProtos.CodeGeneratorRequest.newBuilder().setParameter( "three" ).build()
            };
            // All three messages are handed over before the reader exists; the relay keeps what
            // was posted under /topic and sends it from the start to the later GET.
            writer.start();
            for ( Message m : sent ) {
                writer.deliver( m );
            }
            assertEquals( "enter POST " + url, writing.next() );
            reader.start();
            assertEquals( "enter GET " + url, reading.next() );
            for ( Message m : sent ) {
                assertEquals( m, reading.next() );
            }
            // Interrupting the writer ends its POST; destroying the relay closes the reader's GET
            // connection, which brings its exit.
            writer.interrupt();
            assertEquals( "exit POST " + url, writing.next() );
            relay.destroy();
            assertEquals( "exit GET " + url, reading.next() );
        } finally {
            // Runs again in case an assertion failed first, so the relay process does not outlive
            // a failing test.
            relay.destroy();
        }
    }

}
