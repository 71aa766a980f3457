/*
 * An output filter that writes header lines as UTF-8 text, each ended by CRLF.
 */
package ps;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final
class Output
    extends FilterOutputStream
{

    static final Charset UTF = 
        Charset.forName( "UTF-8" );

    static final byte CRLF[] = 
    {
        (byte) '\r', (byte) '\n'
    };
    
    static final String CrLf = "\r\n";


    public
    Output( OutputStream out )
        throws IOException
    {
        super( out );
    }


    public void
    println()
        throws IOException
    {
        this.write( CRLF );
    }


    /**
     * A null line writes only CRLF, the same as println(), which Headers.write uses to end a
     * header block.
     */
    public void
    println( String line )
        throws IOException
    {
        if ( null != line ) {
            line += CrLf;
            this.write( line.getBytes( UTF ));
        } else {
            this.write( CRLF );
        }
    }

}
