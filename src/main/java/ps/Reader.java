/*
 * A client thread that issues a GET and turns the response body into a stream of messages for its
 * Consumer.
 */
package ps;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ProtocolException;
import java.net.URL;

public
class Reader
    extends Client
{

    public static final String Op = "GET";

    protected final Consumer consumer;


    public Reader( URL          url,
                   Consumer     consumer )
        throws ProtocolException
    {
        super( Op, url, consumer );

        this.consumer = consumer;

        this.connection.setRequestMethod( Op );
    }


    @Override
    public
    void
    run()
    {
        final Consumer consumer = this.consumer;
        final Mux mux = this.mux;
        try {
            final CodedInputStream in = 
                CodedInputStream.newInstance( this.connection.getInputStream() );
            mux.enter( this, in );
            consumer.clientEnter( this );
            // Loops until reading fails; an exception thrown by the consumer is printed and the
            // next message is still read.
            for ( ; true; ) {
                final Message m = mux.read( in );
                try {
                    consumer.update( m );
                } catch ( Exception exc ) {
                    exc.printStackTrace();
                }
            }
        } catch ( IOException exc ) {
            final PrintStream out = System.err;
            synchronized ( out ) {
                out.print( this.getName() + ' ' );
                exc.printStackTrace( out );
            }
        } finally {
            mux.exit( this );
            consumer.clientExit( this );
        }
    }

}
