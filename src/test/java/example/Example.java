package example;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Message;

import java.net.URL;
import java.util.concurrent.CountDownLatch;

import ps.Client;
import ps.Consumer;
import ps.Mux;
import ps.Reader;
import ps.Writer;

/**
 * A caller of the library: publishes one message per argument after the URL and prints each one
 * as it is read back from the same URL.
 *
 *     Example http://localhost:8080/demo alpha beta gamma
 */
public final
class Example
    implements Consumer
{

    private final Mux mux = new Mux();

    private final CountDownLatch received;


    Example( int count )
    {
        this.mux.register( DescriptorProtos.class );
        this.received = new CountDownLatch( count );
    }


    @Override
    public
    Mux
    clientMux()
    {
        return this.mux;
    }

    @Override
    public
    void
    clientEnter( Client     client )
    {
        System.out.println( "enter " + client.getName() );
    }

    @Override
    public
    void
    clientExit( Client      client )
    {
        System.out.println( "exit " + client.getName() );
    }

    @Override
    public
    void
    update( Message     message )
    {
        System.out.println( "received " + message.getDescriptorForType().getName() + " { " +
                            message.toString().trim() + " }" );
        this.received.countDown();
    }


    public static
    void
    main( String[] args )
        throws Exception
    {
        final URL url = new URL( args[0] );
        final Example example = new Example( args.length - 1 );
        final Writer writer = new Writer( url, example );
        final Reader reader = new Reader( url, example );
        // Daemon threads, so that the program ends once everything has been received.
        writer.setDaemon( true );
        reader.setDaemon( true );
        writer.start();
        reader.start();
        for ( int cc = 1; cc < args.length; cc++ ) {
            writer.deliver( DescriptorProtos.FileDescriptorProto.newBuilder()
                            .setName( args[cc] ).build() );
        }
        example.received.await();
    }

}
