/*
 * Base for the client threads. Each one runs in the Client thread group and is named by its
 * request method and URL. It takes its Mux from the listener and opens a new Connection for the
 * URL.
 */
package ps;

import java.net.URL;

import ps.http.Connection;

public abstract
class Client
    extends Thread
{

    protected final URL url;

    protected final Mux mux;

    protected volatile Connection connection; 


    public
    Client( String          op, 
            URL             url, 
            Listener        listener )
    {
        super( Group.Client, 
               op + ' ' + url.toExternalForm() );

        this.url = url;
        
        // Without a listener there is no Mux, so construction fails with IllegalArgumentException.
        if ( null != listener ) {
            this.mux = listener.clientMux();
            this.connection =
                new Connection( url );
        } else {
            throw new IllegalArgumentException( "Missing application listener" );
        }

    }

}
