/*
 * A client thread that POSTs a stream of messages. Other threads hand messages to deliver, and run
 * drains them in batches through the Mux onto the connection.
 */
package ps;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ProtocolException;
import java.net.URL;

public
class Writer
    extends Client
{

    public static final String Op = "POST";

    protected final Listener listener;

    /**
     * Pending messages in arrival order, or null when there are none; the field is read and
     * replaced only while holding monitor.
     */
    private volatile Message[] list;

    private final Object monitor = new Object();


    public Writer( URL         url,
                   Listener    listener )
        throws ProtocolException
    {
        super( Op, url, listener );

        this.listener = listener;

        this.connection.setRequestMethod( Op );
    }


    /**
     * Appends under the monitor and wakes the waiting run thread; null messages are dropped.
     */
    public
    void
    deliver( Message     m )
    {
        if ( null != m ) {
            synchronized ( this.monitor ) {
                this.list = Add( this.list, m );
                this.monitor.notify();
            }
        }
    }


    /**
     * Waits for pending messages and takes them out of the queue.
     */
    private
    Message[]
    delivery()
        throws InterruptedException
    {
        synchronized ( this.monitor ) {
            // Loops because wait can return before any message has arrived. Taking the whole array
            // and nulling the field lets deliver start a new batch.
            for ( Message[] swap; true; ) {
                swap = this.list;
                if ( null != swap ) {
                    this.list = null;
                    return swap;
                } else this.monitor.wait();
            }
        }
    }


    @Override
    public
    void
    run()
    {
        final Listener listener = this.listener;
        final Mux mux = this.mux;
        try {
            final CodedOutputStream out = 
                CodedOutputStream.newInstance( this.connection.getOutputStreamer() );
            mux.enter( this, out );
            listener.clientEnter( this );
            // Each batch is written in delivery order. A Binding.Unknown from an unregistered
            // message is unchecked and leaves this loop through finally.
            for ( ; true; ) {
                final Message[] list = this.delivery();
                for ( Message m : list ) {
                    mux.write( m, out );
                }
            }
        } catch ( InterruptedException inx ) {
            return;
        } catch ( IOException exc ) {
            final PrintStream out = System.err;
            synchronized ( out ) {
                out.print( this.getName() + ' ' );
                exc.printStackTrace( out );
            }
        } finally {
            mux.exit( this );
            listener.clientExit( this );
        }
    }


    /**
     * Copies into an array one element longer, so deliver never changes an array that run is
     * iterating.
     */
    private static final
    Message[]
    Add( Message[]      list,
         Message        m )
    {
        if ( null == list ) {
            return new Message[]{ m };
        } else {
            final int len = list.length;
            final Message[] copy = new Message[len+1];
            System.arraycopy( list, 0, copy, 0, len );
            copy[len] = m;
            return copy;
        }
    }

}
